/*
 * Contract for one caption style attribute: a checked setter, the current value and the default
 * value.
 */
package dorsafen.nmp.sdk.caption;

interface ISMPTEAttribute {
   boolean set(String inValue, String selector);
   String  get();
   String  getDefault();
}
