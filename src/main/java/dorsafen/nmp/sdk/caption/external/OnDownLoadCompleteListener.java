package dorsafen.nmp.sdk.caption.external;

public interface OnDownLoadCompleteListener {
    /**
     * Called once per successful download on the download thread; size equals subtitleBuf.length.
     * A failed download calls it with the HTTP status or failure code, null data and size 0.
     */
    public void onDownLoadComplete(int result, byte[] subtitleBuf, int size, String context, Object userData);
}
