/*
 * Keeps external subtitle tracks, one array of timed texts per language, and shows them in step
 * with a player whose position comes from MediaPlayerBridge. addTimedTexts stores a language's
 * captions and adds a matching track to the list that getTracks hands out. selectOrDeselectTrack
 * accepts only those track objects, and selecting one places mCurrentCaption with setProgress. The
 * UPDATE_SUBTITLE message loop calls updateSubtitle, which posts a caption and reschedules itself
 * for the next begin time. start, pause, seekTo and reset start or cancel that loop through the
 * shared fields mSelectedTrack, mCurrentCaption, mPlaying and mValid.
 */
package dorsafen.nmp.sdk.caption.external;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;
import dorsafen.nmp.sdk.NMPTrackInfo;

public class SubtitleController {
	private static final String TAG = "SubtitleController";
    /**
     * Message code of the self-rescheduling update loop run by mHandler.
     */
    protected static final int UPDATE_SUBTITLE = 2;
    private static final int DEFAULT_TIME_IN_MILLISECONDS = 1000;
    private MediaPlayerBridge mMediaPlayerBridge = null;
    private ArrayList<NMPTrackInfo> mTracks = new ArrayList<NMPTrackInfo>();
    /**
     * Caption arrays keyed by language; setProgress and updateSubtitle stop at the first later
     * begin time, so each array must be sorted by ascending begin time.
     */
    protected HashMap<String, NMPTimedText[]> mCaptions = new HashMap<String, NMPTimedText[]>();
    protected String mSelectedTrack = null;
    /**
     * Index in the selected array of the last caption whose begin time is at or before the
     * position set by setProgress.
     */
    protected int mCurrentCaption = 0;
    protected boolean mPlaying = false;
    /**
     * False when the last position set lies after the last caption's begin time; start then does
     * not begin the loop.
     */
    protected boolean mValid = false;

    public interface MediaPlayerBridge {
        int getCurrentPosition();

        void postTimedText(NMPTimedText text);
    }

    public SubtitleController(MediaPlayerBridge bridge) {
        this.mMediaPlayerBridge = bridge;
    }

    public void addTimedTexts(String language, NMPTimedText[] timedTexts) {
        NMPLog.d(TAG, "Enter with language " + language);
        if (mCaptions.containsKey(language)) {
            NMPLog.w(TAG, language + " is existed, remove old firstly");
            mCaptions.remove(language);
            // Only the first track with that language is removed, and the break right after remove
            // keeps the for-each from stepping over the changed list.
            for (NMPTrackInfo track : mTracks) {
                if (track.getLanguage().equals(language)) {
                    mTracks.remove(track);
                    break;
                }
            }
        }
        mCaptions.put(language, timedTexts);
        // Every added track is SRT timed text and starts inactive until it is selected.
        NMPTrackInfo track = new NMPTrackInfo(NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_SRT, language, false);
        mTracks.add(track);
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Returns the internal list itself, so its elements are the objects isExternalTrack accepts.
     */
    public ArrayList<NMPTrackInfo> getTracks() {
        return mTracks;
    }

    /**
     * Compares by identity: only the exact objects held in mTracks count, and an equal copy is
     * rejected.
     */
    private boolean isExternalTrack(NMPTrackInfo track) {
        if (mTracks != null) {
            for (NMPTrackInfo subtitleTrack : mTracks) {
                if (track == subtitleTrack) { return true; }
            }
        }
        return false;
    }

    /**
     * Returns false for a track that is not in mTracks or is already selected; deselecting a track
     * that is not selected changes nothing and still returns true.
     */
    public boolean selectOrDeselectTrack(NMPTrackInfo track, boolean select) {
        NMPLog.d(TAG, "Enter");
        if (!isExternalTrack(track)) {
            NMPLog.e(TAG, "Subtitle Track does not exist");
            return false;
        }

        if (select) {
            if (track.getLanguage().equals(mSelectedTrack)) {
                NMPLog.w(TAG, "Leave with already selected");
                return false;
            }
            if (mSelectedTrack != null) {
            	// Stops the running loop and clears the active flag of every track with the old
            	// language before switching.
            	mHandler.removeMessages(UPDATE_SUBTITLE);
            	for (NMPTrackInfo previous : mTracks) {
            		if (previous.getLanguage().equals(mSelectedTrack)) {
            			previous.setActive(false);
            		}
            	}
            	mSelectedTrack = null;
            }
            track.setActive(true);
            mSelectedTrack = track.getLanguage();
            // Places the index at the current position; the loop starts now only if playing and
            // captions remain ahead.
            mValid = setProgress(mMediaPlayerBridge.getCurrentPosition());
            if (mPlaying && mValid) {
                mHandler.sendEmptyMessage(UPDATE_SUBTITLE);
            }
        } else {
            // Deselection matches by language, so only the selected language can be switched off.
            if (track.getLanguage().equals(mSelectedTrack)) {
                track.setActive(false);
                mHandler.removeMessages(UPDATE_SUBTITLE);
                mSelectedTrack = null;
            }
        }
        NMPLog.d(TAG, "Leave");
        return true;
    }

    public void start() {
        NMPLog.d(TAG, "Enter");
        mPlaying = true;
        if (mSelectedTrack != null && mValid) {
            mHandler.sendEmptyMessage(UPDATE_SUBTITLE);
        }
        NMPLog.d(TAG, "Leave");
    }

    public void pause() {
        NMPLog.d(TAG, "Enter");
        mPlaying = false;
        // Without a selected track no update message is pending, so there is nothing to cancel.
        if (mSelectedTrack != null) {
            mHandler.removeMessages(UPDATE_SUBTITLE);
        }
        NMPLog.d(TAG, "Leave");
    }

    public void seekTo(int msec) {
        NMPLog.d(TAG, "Enter with msec " + msec);
        if (mSelectedTrack != null) {
            mHandler.removeMessages(UPDATE_SUBTITLE);
            // The loop is not restarted here; it restarts on the next start call, or when a track
            // is selected while playing.
            mValid = setProgress(msec);
        }
        NMPLog.d(TAG, "Leave");
    }

    public void reset() {
    	mHandler.removeMessages(UPDATE_SUBTITLE);
    	mTracks.clear();
    	mCaptions.clear();
        mSelectedTrack = null;
        mCurrentCaption = 0;
        mPlaying = false;
        mValid = false;
    }

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds this
     * controller, and updates run on that thread.
     */
    protected Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case UPDATE_SUBTITLE:
    		{
    			int delayMillis = updateSubtitle();
	            // A delay of zero or less ends the loop, which happens once no caption begins
	            // after the current position.
	            if (delayMillis > 0) {
	                sendEmptyMessageDelayed(UPDATE_SUBTITLE, delayMillis);
	            }
    		}
    			break;
    		}
    	}
    };

    /**
     * Needs a selected track with a non-empty array; returns false if msec is past the last begin
     * time. Otherwise it sets mCurrentCaption to the last caption beginning at or before msec. It
     * searches forward from the old index, or from 0 up to the old index when msec lies before it.
     * With begins 0, 2000, 5000 and index 1, msec 6000 scans 1..2 and ends at 2, while msec 1000
     * scans 0..0 and ends at 0.
     */
    private boolean setProgress(int msec) {
        NMPLog.d(TAG, "Enter with msec " + msec);
        NMPTimedText[] captionArray = mCaptions.get(mSelectedTrack);
        int maxStart = captionArray[captionArray.length - 1].getBeginTime();
        if (msec > maxStart) {
            NMPLog.w(TAG, "Leave with no subtitle any more");
            return false;
        }
        // The index may come from a previously selected, longer track
        if (mCurrentCaption >= captionArray.length) {
            mCurrentCaption = 0;
        }
        int start = mCurrentCaption;
        int end = mCurrentCaption;
        int currentPos = captionArray[mCurrentCaption].getBeginTime();
        // Moving backward bounds the scan by the old index (end stays mCurrentCaption); moving
        // forward scans to the end of the array.
        if (msec < currentPos) {
            start = 0;
        } else {	
            end = captionArray.length;
        }
        mCurrentCaption = start;
        for (int i = start; i < end; i++) {
            int point = captionArray[i].getBeginTime();
            if (point <= msec) {
                mCurrentCaption = i;
            } else {
                break;
            }
        }
        NMPLog.d(TAG, "Leave with mCurrentCaption " + mCurrentCaption);
        return true;
    }
    
    /**
     * Scans from mCurrentCaption for the first caption beginning after now, returning its begin
     * time minus now as the delay. With begins 1000, 3000, first end 2500, index 0 and now 1200:
     * i=0 gives -200, and i=1 gives 1800. Caption 0 still shows, so it is posted, the index moves
     * to 1 and 1800 is returned. If the first caption scanned is still ahead, nothing is posted
     * and only the wait is returned.
     */
    private int updateSubtitle() {
    	int delayTime = 0;
    	NMPTimedText[] captionArray = mCaptions.get(mSelectedTrack);
    	int msec = mMediaPlayerBridge.getCurrentPosition();
    	for (int i = mCurrentCaption; i < captionArray.length; i++) {
			delayTime = captionArray[i].getBeginTime() - msec;
    		if (delayTime > 0) {
    			if (mCurrentCaption != i) {
    				if (captionArray[i - 1].getEndTime() > msec) {
    					mMediaPlayerBridge.postTimedText(captionArray[i - 1]);
    				}
    				mCurrentCaption = i;
    			}
    			break;
    		}
    		// No later caption remains: the caption at mCurrentCaption is posted, and the delay of
    		// zero or less returned ends the loop.
    		if (i == captionArray.length - 1) {
    			NMPLog.w(TAG, "last frame, i " + i);
    			mMediaPlayerBridge.postTimedText(captionArray[mCurrentCaption]);
    			break;
    		}
    	}
		return delayTime;
	}
}
