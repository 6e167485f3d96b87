/*
 * Operations that CaptionRenderer calls on a caption view: hand over a cue, set the video
 * rectangle, pause, resume and clear.
 */
package dorsafen.nmp.sdk.caption;

import dorsafen.nmp.sdk.NMPTimedText;

public interface ICaptionRenderer {
  public void setData(NMPTimedText textInfo);
  public void setVideoDisplayArea(int x, int y, int width, int height);
  public void pause();
  public void start();
  public void clean();
  
}
