/*
 * Holds an HTTP status code and reason phrase, set once through a package-private constructor and
 * read through two getters.
 */
package dorsafen.nmp.sdk;

public class HttpStatus {
    private int mStatusCode = 0;
    private String mReasonPhrase = "";
    
    HttpStatus(int status, String reason) {
        mStatusCode = status;
        mReasonPhrase = reason;
    }
    public int getStatusCode() {
        return mStatusCode;
    }
    
    public String getReasonPhrase() {
        return mReasonPhrase;
    }
}
