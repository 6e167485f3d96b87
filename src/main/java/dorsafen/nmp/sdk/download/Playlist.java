/*
 * Reads an HLS playlist, from a local file or a stream, into lists of variant streams, alternate
 * tracks and media segments. It uses Parser to classify and split each line, and resolves relative
 * URIs against the URL given to the constructor. Which tags appear decides whether the playlist is
 * master or media, and that type then drives getStreamInfs, getVideoInfs and the two modify
 * methods. A parse call must come first: the getters only report what parsing stored, and the
 * modify methods rewrite the local file through an IPlaylistModifier only for the matching type.
 */
package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;

public class Playlist
{
    final private static String TAG = "Playlist";

    /**
     * Variant streams from #EXT-X-STREAM-INF, each added only once the URI line after its tag has
     * been read.
     */
    private ArrayList<VideoInf> mMediaVideos = new ArrayList<VideoInf>();
    /**
     * Alternate tracks from #EXT-X-MEDIA lines that carry a URI.
     */
    private ArrayList<MediaTrack> mMediaStreams = new ArrayList<MediaTrack>();
    /**
     * Segments completed by a URI line, kept in playlist order.
     */
    private ArrayList<Segment> mMediaSegments = new ArrayList<Segment>();
    
    /**
     * Base for resolving relative URIs; stays null when the constructor's URL is malformed.
     */
    private URL mUrl = null;
    private String mLocalPath = null;
    
    //Playlist type, master playlist or media playlist
    private Type mType = Type.PLAYLIST_INVALID;
    private boolean mIsValid = false;
    
    private boolean mIsScrambled = false;
    
    //Playlist syntax is vod or live?
    private boolean mIsLive = true;
    
    private int mFirstSequenceNum = 0;
    /**
     * Counts Segment objects created by #EXTINF or #EXT-X-BYTERANGE, so it can exceed
     * mMediaSegments.size() when a segment never receives a URI line.
     */
    private int mSegmentNum = 0;
    /**
     * Sum of whole-second #EXTINF values, so fractions are dropped per segment, e.g. 9.9 and 9.9
     * add up to 18.
     */
    private int mMediaDuration = 0;
    
    /**
     * Overwritten by each #EXT-X-KEY line, so the last one wins; it becomes null when that line
     * has no contentID or key value.
     */
    private String mContentID = "";
    private String mPrmSyntax = "";
    
    public enum Type 
    {
        PLAYLIST_MASTER,
        PLAYLIST_MEDIA,
        PLAYLIST_INVALID
    }
    
    /**
     * VideoInf, for master playlist
     */
    class VideoInf 
    {
        /**
         * Bitrate comes from BANDWIDTH; mAbsoluteURI is the resolved URI of the line after the
         * tag.
         */
        int mBitrate = 0;
        String mAbsoluteURI = null;
        
        VideoInf(int xBitrate)
        {
            mBitrate = xBitrate;
        }
    }
    
    /**
     * MediaTrack, for master playlist
     *
     */
    public class MediaTrack
    {
        /**
         * Parsed tracks are named GROUP-ID plus the running track count, e.g. 'aud1_0';
         * getStreamInfs names video entries by bitrate.
         */
        String mType = "";
        String mName = "";
        String mAbsoluteURI = null;
        
        MediaTrack(String xType,String xName)
        {
            mType = xType;
            mName = xName;
        }
        
        MediaTrack(String xType,String xName, String xAbsoluteURI)
        {
            mType = xType;
            mName = xName;
            mAbsoluteURI = xAbsoluteURI;
        }
    }
    
    /**
     * A malformed URL is only logged, and both mUrl and mLocalPath then stay null because
     * mLocalPath is assigned after the failing call.
     */
    public Playlist(String xUrl, String xLocalFile)
    {
        try 
        {
            mUrl = new URL(xUrl);
            mLocalPath = xLocalFile;
        }
        catch (MalformedURLException e) 
        {
            NMPLog.e(TAG, "Playlist Exception :" + e.getMessage());
        }
    }
    
    /**
     * mLocalPath stays null, so only parsePlaylist(InputStream) can read a playlist into an object
     * built this way.
     */
    public Playlist(String xUrl)
    {
        try 
        {
            mUrl = new URL(xUrl);
        }
        catch (MalformedURLException e) 
        {
            NMPLog.e(TAG, "Playlist Exception :" + e.getMessage());
        }
    }
    
    /**
     * parse local playlist
     * 
     * @return Type
     *      master or media playlist
     */
    public Type parsePlaylist()
    {
        try
        {
            // A missing file is logged and the current mType is returned, which is
            // PLAYLIST_INVALID before any parse.
            BufferedReader br = new BufferedReader(new FileReader(mLocalPath));
            return parsePlaylist(br);
        } 
        catch (FileNotFoundException e)
        {
            NMPLog.e(TAG, "parsePlaylist Exception :" + e.getMessage());
        }
        
        return mType;
    } 

    /**
     * parse the playlist from input stream
     * @param inputStream
     * @return
     */
    public Type parsePlaylist(InputStream inputStream)
    {
        // Decodes with the platform default charset; the stream is closed through the reader when
        // reading ends without an IOException.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        return parsePlaylist(reader);
    }

    /**
     * parse @BufferedReader br
     * @param br
     * @return
     */
    private Type parsePlaylist(BufferedReader br)
    {
        try
        {
            // An empty source reads no line and returns PLAYLIST_INVALID.
            {
                String line = "";
                // State carried across lines. bWaitingUrl marks that the next URI-like line
                // belongs to the last #EXTINF or #EXT-X-STREAM-INF, and video and seg hold the
                // entry being built until that line arrives. preUrl and plIndex number runs of
                // repeated segment URIs. The list fields are never cleared, so parsing twice
                // appends to the first results.
                boolean bWaitingUrl = false;
                boolean bVideoInf = false;
                int tagType = -1;
                int plIndex = 0;
                String preUrl = "";
                VideoInf video = null;
                Segment seg = null;
                while ((line = br.readLine()) != null)
                {
                    line = Parser.trim(line);
                    
                    if (!line.isEmpty())
                    {
                        // URIs and tags with no case below, such as #EXT-X-VERSION, reach the
                        // default branch.
                        tagType = Parser.tagType(line);
                        switch (tagType)
                        {
                            case 0: //#EXTM3U
                                mIsValid = true;
                                break;
                            case 3: //#EXT-X-TARGETDURATION
                            case 6: //#EXT-X-PROGRAM-DATE-TIME
                                break;
                            case 12: //#EXT-X-DISCONTINUITY
                                break;
                            case 7: // #EXT-X-ALLOW-CACHE
                                break;
                            case 10: //#EXT-X-MEDIA
                            {
                                Map<String,String> mediaMap = Parser.parseMEDIA(line);
                                String type = mediaMap.get("TYPE");
                                String groupID = mediaMap.get("GROUP-ID");
                                String name = mediaMap.get("NAME");
                                String uri = mediaMap.get("URI");
                                
                                NMPLog.d(TAG,"TYPE: "+type);
                                NMPLog.d(TAG,"GROUP-ID: "+groupID);                                
                                NMPLog.d(TAG,"NAME: "+name);
                                NMPLog.d(TAG,"URI: "+uri);
                                
                                String urlPath = uri;
                                // A track without a URI attribute, such as closed captions, has
                                // no playlist to download and is skipped.
                                if (uri == null)
                                {
                                    break;
                                }
                                if (!Parser.isAbsolutePath(uri))
                                {
                                    URL url = new URL(mUrl,uri);
                                    NMPLog.i(TAG, "absloute url: "+url.toString());
                                    urlPath = url.toString();
                                }
                                // The suffix is the count of tracks so far, whatever their group,
                                // e.g. aud1_0 and then subs_1.
                                MediaTrack track = new MediaTrack(type, groupID + "_" + mMediaStreams.size(), urlPath);
                                mMediaStreams.add(track);
                                break;
                            }

                            case 8: //"#EXT-X-PLAYLIST-TYPE",  //8
                                break;
                                
                            case 2: //#EXT-X-BYTERANGE
                                // BYTERANGE may come before or after #EXTINF. Whichever arrives
                                // first creates seg and counts it, and the other updates the same
                                // object.
                                Map<String,String> segmenstMap = Parser.parseBYTERANGE(line);
                                String length = segmenstMap.get("n");
                                String offset = segmenstMap.get("o");
                                
                                if(seg == null)
                                {
                                    seg = new Segment();
                                    mSegmentNum++;
                                }
                                
                                seg.mLength = Long.parseLong(length);
                                // A new segment with an empty o and no earlier segment keeps
                                // offset 0.
                                if(!offset.isEmpty())
                                {
                                    seg.mOffset = Long.parseLong(offset);
                                }
                                
                                // A missing offset after earlier segments is taken as continuing
                                // the previous range, e.g. previous 0+1320688 gives offset
                                // 1320688. An explicit @0 stays.
                                if(offset.isEmpty() && mMediaSegments.size()>0)
                                {
                                    //determine if the 1st sub fragment is in a segment or not.
                                    //Use the length and offset of previous segment to calculate if this segment is a new segment or not
                                    Segment seg0 = mMediaSegments.get(mMediaSegments.size()-1);
                                    seg.mOffset = seg0.mOffset+seg0.mLength;
                                    NMPLog.w(TAG, "No Offset, calculate with previous segments and get Offset:"+seg.mOffset);
                                }
                                
                                seg.mIsByterange = true;
                                break;
                                
                            case 4: //#EXT-X-MEDIA-SEQUENCE
                                // getFirstSequenceNumber gives '' when digits do not follow the
                                // colon directly, and parseInt rejects that with
                                // NumberFormatException.
                                mFirstSequenceNum = Integer.parseInt(Parser.getFirstSequenceNumber(line));
                                NMPLog.d(TAG, "FirstSequenceNum: " + mFirstSequenceNum);
                                break;
                                
                            case 5: //#EXT-X-KEY
                                // Any #EXT-X-KEY line sets this, whatever its attributes.
                                mIsScrambled = true;
                                Map<String,String> keyMap = Parser.parseKEY(line);
                                mContentID = keyMap.get("contentID");
                                mPrmSyntax = keyMap.get("prmSyntax");
                                break;
                                
                            case 1: //#EXTINF
                                // mType is overwritten, so a later #EXT-X-STREAM-INF switches the
                                // type back to master.
                                mType = Type.PLAYLIST_MEDIA;
                                bWaitingUrl = true;
                                int duration = Parser.parseINF(line);
                                mMediaDuration += duration;
                                
                                if(seg == null)
                                {
                                    //Sub fragment of normal media segment
                                    seg = new Segment(duration);
                                    mSegmentNum++;
                                }
                                else 
                                {
                                    //Update a existed Segment object in byterange case
                                    seg.mDuration = duration;
                                }
                                break;
                                
                            case 9://#EXT-X-ENDLIST
                                // mIsLive starts true, so a playlist without #EXT-X-ENDLIST stays
                                // live.
                                mIsLive = false;
                                break;
                            case 11: //#EXT-X-STREAM-INF
                                mType = Type.PLAYLIST_MASTER;
                                Map<String,String> streamInfMap = Parser.parseStreamInf(line);
                                // Without BANDWIDTH no VideoInf is made, yet bWaitingUrl is still
                                // set, so the next URI line is consumed and dropped.
                                String value = streamInfMap.get("BANDWIDTH");
                                
                                if(value != null)
                                {
                                    //Here we only handle media file case, ignore audio for now
                                    NMPLog.d(TAG, "bandwidth: "+value );
                                    //if mediafile then process below content
                                    bVideoInf = true;
                                    video = new VideoInf(Integer.parseInt(value));
                                }
                                bWaitingUrl = true;
                                break;

                            default: //URI lines and tags not handled above
                                // While waiting, any line reaching here is taken as the URI,
                                // including an unhandled tag; when not waiting the line is
                                // ignored.
                                if (bWaitingUrl)
                                {
                                    switch (mType)
                                    {
                                        case PLAYLIST_MASTER:
                                        {
                                            //For Master Playlist
                                            String urlPath = line;
                                            if (!Parser.isAbsolutePath(line))
                                            {
                                                URL url = new URL(mUrl, line);
                                                NMPLog.i(TAG, "absloute url: " + url.toString());
                                                urlPath = url.toString();
                                            }

                                            // bVideoInf is false after a STREAM-INF without
                                            // BANDWIDTH, when video is null.
                                            if (bVideoInf)
                                            {
                                                video.mAbsoluteURI = urlPath;
                                                mMediaVideos.add(video);
                                                bVideoInf = false;
                                                video = null;
                                            }

                                            bWaitingUrl = false;
                                            break;
                                        }
                                        case PLAYLIST_MEDIA:
                                        {
                                            //For media playlist
                                            if (Parser.isSegmentUrl(line))
                                            {
                                                String urlPath = line;
                                                if (!Parser.isAbsolutePath(line))
                                                {
                                                    URL url = new URL(mUrl, line);
                                                    urlPath = url.toString();
                                                }
                                                
                                                seg.mAbsoluteURI = urlPath;

                                                //update mFileName
                                                String fileName = line;
                                                // The file name is the last path part without a
                                                // query string, with or without a "/" in the line.
                                                int index = line.lastIndexOf("/");
                                                if (index != -1)
                                                {
                                                    fileName = line.substring(index + 1);
                                                }
                                                int  endindex = fileName.indexOf("?");
                                                if(endindex != -1)
                                                {
                                                    fileName = fileName.substring(0,endindex);
                                                }

                                                //sub playlist
                                                if (preUrl.isEmpty())
                                                {
                                                    preUrl = line;
                                                }
                                                // plIndex rises whenever the URI differs from the
                                                // previous one. seg1.ts, seg2.ts gives 0_seg1.ts,
                                                // 1_seg2.ts, and byte ranges a.ts, a.ts, b.ts give
                                                // 0_a.ts, 0_a.ts, 1_b.ts.
                                                if (!line.equals(preUrl))
                                                {
                                                    preUrl = line;
                                                    plIndex++;
                                                }

                                                //Multiple Periods processing
                                                seg.mFileName = plIndex + "_" + fileName;

                                                mMediaSegments.add(seg);

                                                bWaitingUrl = false;
                                                seg = null;
                                            }
                                            break;
                                        }
                                        default:
                                            NMPLog.e(TAG, "Wild happen, check...");
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            
            // Reached only when reading completes; after an exception the reader is not closed
            // here.
            if(br != null)
            br.close();
        }
        catch (FileNotFoundException e)
        {
            NMPLog.e(TAG, "FileNotFoundException :" + e.getMessage());
        }
        catch (IOException e)
        {
            NMPLog.e(TAG, "IOException :" + e.getMessage());
            // FileNotFoundException extends IOException and is caught first, leaving mType as
            // parsed so far. Any other IOException, including a MalformedURLException from
            // resolving a URI, marks the playlist invalid.
            mType = Type.PLAYLIST_INVALID;
        }

        return mType;
    }

    /**
     * 获取所有vedio信息
     */
    public ArrayList<VideoInf> getVideoInfs()
    {
        // The entry for a media playlist is added on the first call only.
        if(mType == Type.PLAYLIST_MEDIA && mMediaVideos.isEmpty())
        {
            //super user case, playlist not have "EXT-X-STREAM-INF", add specially
            VideoInf tmp = new VideoInf(0);
            tmp.mAbsoluteURI = mUrl.getPath();
            mMediaVideos.add(tmp);
        }
        return mMediaVideos;
    }
    
    /**
     * get the streams playlist according to bitrate
     * @param xBitrate
     * @return
     */
    public ArrayList<MediaTrack> getStreamInfs(int xBitrate)
    {
        // A copy of the alternate tracks, so each call starts from them alone.
        ArrayList<MediaTrack> mediaUrls = new ArrayList<MediaTrack>(mMediaStreams);
        MediaTrack videoTrack = null;
        switch(mType)
        {
            case PLAYLIST_MASTER:
                for(int i = 0;i < mMediaVideos.size();i++)
                {
                    // A video is skipped when its URI equals one already in mediaUrls. That list
                    // holds the tracks and the videos added earlier in this loop, so a STREAM-INF
                    // URI repeated in the master list appears once.
                    boolean ignoreVideo = false;
                    //Bitrate 0 adds every video track
                    if(xBitrate == 0)
                    {
                        VideoInf video = mMediaVideos.get(i);
                        //If there is no video url exist int the audio media part, 
                        //then get it from streaminf in master play list
                        
                        //Gurantee there are no repeated media URL(Audio file) in master play list #EXT-X-STREAM-INF location
                        for (MediaTrack track : mediaUrls)
                        {
                            //judge if the present tracker exist the video in tracks
                            if (video.mAbsoluteURI.equals(track.mAbsoluteURI))
                            {
                                NMPLog.w(TAG, "exclude the repeated audio media playlist: ("+video.mAbsoluteURI+") in streaminf tag of master playlist " +
                                    "from acme streams");
                                ignoreVideo = true;
                                break;
                            }
                        }
                        if (!ignoreVideo)
                        {
                            videoTrack = new MediaTrack("VIDEO", String.valueOf(video.mBitrate), video.mAbsoluteURI);
                            NMPLog.i(TAG, i+"- bitrate: "+video.mBitrate);
                            NMPLog.i(TAG, i+"- absoluteURI: "+video.mAbsoluteURI);
                            // Inserting at the front reverses variant order: videos A then B give
                            // [B, A, tracks...].
                            mediaUrls.add(0,videoTrack);
                        }
                        
                    } 
                    else
                    {
                        VideoInf video = mMediaVideos.get(i);
                        // Only an exact bitrate match selects a video, and the first match wins.
                        // With no match the result is the tracks alone.
                        if(xBitrate == mMediaVideos.get(i).mBitrate)
                        {
                            NMPLog.i(TAG, "selected bitrate: "+video.mBitrate);
                            NMPLog.i(TAG, "selected videoTrack: "+String.valueOf(video.mBitrate));
                            
                          //If there is no video url exist int the audio media part, 
                            //then get it from streaminf in master play list

                            
                          //Gurantee there are no repeated media URL(Audio file) in master play list #EXT-X-STREAM-INF location
                            for (MediaTrack track : mediaUrls)
                            {
                                //judge if the present tracker exist the video in tracks
                                if (video.mAbsoluteURI.equals(track.mAbsoluteURI))
                                {
                                    NMPLog.w(TAG, "exclude the repeated audio media playlist in streaminf tag of master playlist from acme streams");
                                    // A selected video whose URI is already a track yields only
                                    // the tracks.
                                    return mediaUrls;
                                }
                            }
                            
                            videoTrack = new MediaTrack("VIDEO", String.valueOf(video.mBitrate), video.mAbsoluteURI);
                            // Here the video goes last, after the tracks, unlike the bitrate 0
                            // case.
                            mediaUrls.add(videoTrack);
                            break;
                        }
                    } 
                } 
                break;

            case PLAYLIST_MEDIA:
                //There is no streams in mediaplaylist
                videoTrack = new MediaTrack("VIDEO", String.valueOf(xBitrate), mUrl.getPath());
                mediaUrls.add(videoTrack);
                break;
                
            default:
                NMPLog.e(TAG, "Error Playlist type, wild happen...");
                // PLAYLIST_INVALID yields null, not an empty list.
                return null;
        }
        return mediaUrls;
    }

    public boolean isScrambled()
    {
        return mIsScrambled;
    }
    
    public String getContentID()
    {
        return mContentID;
    }
    
    public String getPrmSyntax()
    {
        return mPrmSyntax;
    }
    
    public int getSegmentsNum()
    {
        return mSegmentNum;
    }
    
    public int getMediaDuration()
    {
        return mMediaDuration;
    }
    
    /**
     * Create android local master playlist by changing the uri with local path on SD card 
     * and modify the bandwidth in master playlist
     * 
     * @param xBitrate the expected bandwidth
     */
    public void modifyMasterPlaylist(int xBitrate)
    {
        // Needs a prior parse that found a master playlist and a local path from the two-argument
        // constructor.
        if (mType != Type.PLAYLIST_MASTER)
        {
            NMPLog.e(TAG, "Current playlist is not master, please check...");
            return;
        }
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        File file = new File(mLocalPath);
        
        //Add Master Playlist Parameter
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Bitrate", Integer.toString(xBitrate));
        
        try 
        {
            br = new BufferedReader(new FileReader(
                    file));

            // The modifier reads the whole file and returns the new text; the map passes the
            // requested bitrate under 'Bitrate'.
            IPlaylistModifier contentManager = new MasterPlaylistModifierImpl();
            sb = contentManager.modifyPlayListContent(br,map);
            
            if (br != null)
                br.close();
            
            // The reader is closed before the output stream truncates the same file and writes the
            // new text in the platform default charset. If the modifier throws, the file is left
            // untouched.
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(sb.toString().getBytes());
            outputStream.close();
            
        } 
        catch (FileNotFoundException e) 
        {
            NMPLog.e(TAG, "FileNotFoundException :" + e.getMessage());
        } 
        catch (IOException e) 
        {
            NMPLog.e(TAG, "IOException :" + e.getMessage());
        } 
    }
    
    /**
     * Create android local playlist by changing the media file uri 
     * to working directory of SD card to run AV 3rd party plugin
     * 
     * @param xMediaFolder
     */
    public void modifyMediaPlaylist(String xMediaFolder)
    {
        if (mType != Type.PLAYLIST_MEDIA)
        {
            NMPLog.e(TAG, "Current playlist is not media, please check...");
            return;
        }

        File file = new File(mLocalPath);
        
        HashMap<String,String> map = new HashMap<String,String>();
        // The folder reaches MediaPlaylistModifierImpl under the key 'MediaFolder'.
        map.put("MediaFolder", xMediaFolder);
        
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(file));
            IPlaylistModifier contentManager =  new MediaPlaylistModifierImpl();
            StringBuffer sb = contentManager.modifyPlayListContent(br, map);
            
            if(br!=null)
                br.close();
            
            // Uses the same read, close, then overwrite order as modifyMasterPlaylist.
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(sb.toString().getBytes());
            outputStream.close();
        }
        catch (FileNotFoundException e) 
        {
            NMPLog.e(TAG, "FileNotFoundException :" + e.getMessage());
        } 
        catch (IOException e) 
        {
            NMPLog.e(TAG, "IOException :" + e.getMessage());
        } 
    }
    
    /**
     * Return the parsed segments which are ready to download
     * @return
     */ 
    public Segment[] getTrackSegments()
    {
        // Returns a new array on each call, but it holds the same Segment objects as this
        // playlist, so changes to them show in later results.
        return mMediaSegments.toArray(new Segment[mMediaSegments.size()]);
    }
    
    /**
     * Return if the playlist is live or not
     * @return boolean
     */
    public boolean isLive()
    {
        return mIsLive;
    }

}
