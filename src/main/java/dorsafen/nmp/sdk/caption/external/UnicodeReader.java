/*
 * Reads text from a byte stream whose charset is chosen from a byte-order mark in its first four
 * bytes, falling back to the given default encoding when no known mark is found. init reads the
 * bytes through a pushback stream and matches them against the UTF-8, UTF-16 and UTF-32 marks. It
 * pushes back every byte after the mark and wraps the stream in an InputStreamReader. read, close
 * and getEncoding delegate to that reader, or act as empty when it could not be built.
 */
package dorsafen.nmp.sdk.caption.external;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

import dorsafen.nmp.sdk.NMPLog;

public class UnicodeReader extends Reader {
	private static final String TAG = "UnicodeReader";
    /**
     * Length of the longest mark (UTF-32) and the size of the pushback buffer, so that all bytes
     * read can be put back.
     */
    private static final int BOM_SIZE = 4;
    private InputStreamReader mInternalIn = null;

    public UnicodeReader(InputStream in, String defaultEncoding) {
    	init(in, defaultEncoding);
    }
    
    protected void init(InputStream in, String defaultEncoding) {
    	// A null stream leaves this reader with no source: read returns -1 and getEncoding returns
    	// null.
    	if (in == null) { return; }
    	PushbackInputStream pushIn = new PushbackInputStream(in, BOM_SIZE);
        byte[] bom = new byte[BOM_SIZE];
        try {
        	int off = 0;
        	// One read may return fewer than four bytes, or -1 on an empty stream; the unfilled
        	// bytes in bom remain zero.
        	int n = pushIn.read(bom, 0, bom.length);
        	String encoding = defaultEncoding;
        	// Joins the first two bytes big-endian, so EF BB gives 0xefbb and FF FE gives 0xfffe.
        	int bom16 = (bom[0] << 8 & 0xff00) | (bom[1] & 0xff);
        	switch (bom16) {
        	// FF FE followed by two zero bytes marks UTF-32LE, so that check must come before
        	// UTF-16LE. The two bytes must have been read, not left unfilled.
        	case 0xfffe:
        		if (n == BOM_SIZE && bom[2] == 0 && bom[3] == 0) {
        			encoding = "UTF-32LE";
        			off = 4;
        		} else {
        			encoding = "UTF-16LE";
            		off = 2;
        		}
        		break;
        	case 0xfeff:
        		encoding = "UTF-16BE";
        		off = 2;
        		break;
        	case 0xefbb:
        		// EF BB without BF is not a mark: the default encoding stays and off stays 0.
        		if (bom[2] == (byte) 0xbf) {
        			encoding = "UTF-8";
                	off = 3;
        		}
        		break;
        	case 0x0000:
        		if (bom[2] == (byte) 0xfe && bom[3] == (byte) 0xff) {
        			encoding = "UTF-32BE";
                	off = 4;
        		}
        		break;
        	}
            NMPLog.d(TAG, "encoding " + encoding);
            // Bytes after the mark go back into the stream for the decoder. For a UTF-8 mark with
            // n = 4, off is 3 and one byte is unread; for an empty stream, n is -1 and nothing is
            // unread.
            if (off < n) {
                pushIn.unread(bom, off, n - off);
            }
            // A charset name the platform does not support throws, which leaves mInternalIn null
            // so read returns -1.
            mInternalIn = new InputStreamReader(pushIn, encoding);
        } catch (Exception e) {
        	NMPLog.e(TAG, e.toString());
        	mInternalIn = null;
        }
    }
    
    /**
     * Gives the name InputStreamReader reports, its historical name for the charset, which may
     * differ from the string chosen in init.
     */
    public String getEncoding() {
    	if (mInternalIn == null) { return null; }
        return mInternalIn.getEncoding();
    }

	@Override
	public void close() throws IOException {
		if (mInternalIn == null) { return; }
		mInternalIn.close();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (mInternalIn == null) { return -1; }
		return mInternalIn.read(cbuf, off, len);
	}
}
