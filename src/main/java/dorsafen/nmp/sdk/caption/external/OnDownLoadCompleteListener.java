package dorsafen.nmp.sdk.caption.external;

public interface OnDownLoadCompleteListener {
    /**
     * Called once per successful download on the download thread; size equals subtitleBuf.length.
     */
    public void onDownLoadComplete(int result, byte[] subtitleBuf, int size, String context, Object userData);
}
