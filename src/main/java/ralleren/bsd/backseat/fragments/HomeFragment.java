/*
 * Runs the backseat home screen: one display area cycles a server-supplied playlist of images, web
 * pages and downloaded videos, above a strip of web-link thumbnails. refreshMediaLinks requests
 * the playlist, callbackResponseReceived splits it into mediaInfoList and bottomMediaSliderList,
 * and startMediaSlider posts a reused Handler tick that shows the item at mediaCounter and reposts
 * itself after that item's appearance time. Videos play through DownloadAndPlayVideo and advance
 * via playNextMedia. A web page from the strip, or one the user touches, holds the tick through
 * isWebWorking until a timer restarts it. Each Timer keeps its pending task in a static field, and
 * onDestroy cancels them all.
 */
package ralleren.bsd.backseat.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import com.roam.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.adapters.CustomAdapter;
import ralleren.bsd.backseat.classes.BottomMediaSlider;
import ralleren.bsd.backseat.classes.MediaInfo;
import ralleren.bsd.backseat.classes.PaymentIcons;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request results come back through callbackResponseReceived, keyed by the request code passed to
 * postHttp. Every button in the layout is routed to the single onClick switch below.
 */
public class HomeFragment extends Fragment implements CallbackResponseListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener
{
    /**
     * Shown only while a "Web" playlist item or a strip link is on screen. showMedia switches it
     * against the video and image views.
     */
    public WebView webView;
    public VideoView videoPlayer;
    /**
     * Main playlist, indexed by mediaCounter. It is rebuilt from each non-empty code 11 response.
     * While AllowWebLinksBanner is on it holds only the non-"Web" items, because those go to
     * bottomMediaSliderList instead.
     */
    public ArrayList<MediaInfo> mediaInfoList = new ArrayList<MediaInfo>();
    /**
     * The "Web" items of the last response, kept only while AllowWebLinksBanner is on. It is the
     * source of the strip's URLs and of each link's display time in webViewInteraction.
     */
    private ArrayList<MediaInfo> bottomMediaSliderList = new ArrayList<MediaInfo>();
    /**
     * Filled from the code 33 response, with image entries only. Entries are overwritten by index
     * when the sizes match and rebuilt otherwise.
     */
    public ArrayList<PaymentIcons> paymentIconInfoList = new ArrayList<PaymentIcons>();
    private ImageView imgSlider, ivSpeaker, iv_close_WebSite, btnBackward, btnForward, btnToggleSlider;
    public ImageView ivFareSummary, ivMaxDisplay;
    /**
     * Created lazily in onResume, so any method that posts to it must run after onResume. It
     * carries the single slider tick, imageSliderRunnable.
     */
    private Handler imageSliderHandler;
    /**
     * Created once in startMediaSlider and reused afterwards. removeCallbacks only matches this
     * same instance, so replacing it would leave an older tick still queued.
     */
    private Runnable imageSliderRunnable;
    private GridView webViewGrid;
    private HorizontalScrollView horizontalScrollView;
    private VerticalSeekBarWrapper verticalSeekBarWrapper;
    private VerticalSeekBar seekBarVolume;
    /**
     * Manager and builder are created lazily and shared by every download. notificationID stays 1,
     * so each download replaces the same notification instead of adding another.
     */
    private NotificationManager downloadingNotifyManager;
    private NotificationCompat.Builder notifyBuild;
    private int notificationID = 1;
    /**
     * isAutoImageSlider is false while the user steps through images by hand. isVideoPlaying is
     * set once playback starts. isWebWorking is true while a web page holds the screen, and it
     * makes startMediaSlider stop the video instead of posting a tick.
     */
    private boolean isAutoImageSlider = true, isVideoPlaying = false, isWebWorking = false;
    /**
     * isHomeScreenActive gates both the slider tick and video start. isHomeSettingApplied makes
     * onResume choose full-screen or fare-summary only once per start, and onStop resets it.
     * isWebPageShowing tells onResume not to restart the playlist over a page the user left open.
     */
    public boolean isHomeScreenActive = true, isHomeSettingApplied = false, isAutoFullScreen = false, isWebPageShowing = false;
    /**
     * Target file of the latest download. doInBackground sets it even when no download happens,
     * and onPostExecute reads it to decide whether to play.
     */
    private File videoFile;
    /**
     * videoCurrentPosition holds the point a video was paused at when a web page interrupted it,
     * so the next start can seekTo there. mediaListCount is the length of the last non-empty
     * MediaObjects array, "Web" items included, and caps the stats list.
     */
    private int videoCurrentPosition = 0, mediaListCount;
    /**
     * Index of the next playlist item. After an item is shown the tick moves it one past that
     * item, so it can equal the list size until a wrap resets it to 0.
     */
    private int mediaCounter = 0;
    /**
     * mediaCounter as it stood when the last page was loaded. Closing the page steps back one from
     * this value to resume the slider.
     */
    private int mediaCounterBeforeWebSiteLoading = 0;
    /**
     * counterDelay is the tick interval in seconds, taken from the current item, and starts at 10.
     * videoPlayTime is how many seconds a video may play before it is forced on; 0 leaves only
     * completion or error to advance it.
     */
    private int counterDelay = 10, videoPlayTime = 0;
    /**
     * mediaType holds "Image" or "Video" for the item whose stats were last requested, and the
     * stats reply puts it in its log and toast. videoLink is the current video URL, which
     * onPostExecute reuses to retry an incomplete download.
     */
    private String mediaType = "", videoLink = "";
    /**
     * Only one pending stats ID is tracked. A second request overwrites it before the first reply
     * arrives, and both the code 34 reply and its retry read this field.
     */
    public String mediaIDTobeSent = "";
    /**
     * Each Timer runs its tasks on its own background thread. A TimerTask cannot be scheduled
     * again once it has been scheduled or cancelled, so every reschedule below cancels the old
     * task and builds a new one.
     */
    private Timer autoImageSliderTimer = new Timer(), retryPaymentIconLinksTimer = new Timer(), retryMediaStatsTimer = new Timer(), startMediaSliderTimer = new Timer(), hideSeekBarVolumeTimer = new Timer(), videoPlayTimer = new Timer(), showMaxMinIconTimer = new Timer(), showCrossButtonOnWebsiteTimer = new Timer(), hideBottomSliderTimer = new Timer(), addThumbnailUrlToSliderTimer = new Timer();
    /**
     * These fields are static and therefore shared by every instance of the fragment. A task
     * created by one instance can be cancelled by another instance's code.
     */
    private static TimerTask autoImageSliderTimerTask, retryPaymentIconLinksTimerTask, retryMediaStatsTimerTask, startMediaSliderTimerTask, hideSeekBarVolumeTimerTask, videoPlayTimerTask, showMaxMinIconTimerTask, showCrossButtonOnWebsiteTimerTask, hideBottomSliderTimerTask, addThumbnailUrlToTimerTask;
    /**
     * Runs parallel to bottomMediaSliderList with the same indexes, holding each link's URL and
     * its fetched thumbnail. It backs the strip's CustomAdapter.
     */
    private ArrayList<BottomMediaSlider> slidingMediaList = new ArrayList<BottomMediaSlider>();
    /**
     * Index of the next strip link whose thumbnail is to be fetched by loadThumbNails.
     */
    private int bottomSliderCounter = 0;
    /**
     * Set to false while a preview request is outstanding, so the 2-second thumbnail timer does
     * not start a second request before the callback arrives.
     */
    private boolean shouldMoveNext = true;
    /**
     * Set once the user has chosen maximised or fare-summary display. After that onResume stops
     * reopening the bottom strip.
     */
    public boolean isMaxMinClicked = false;
    /**
     * Debounce flag for the video touch listener, cleared 100 ms after a touch is handled.
     */
    private boolean isVideoBeingTouched = false;
    private Handler videoPlayerHandler = new Handler();
    /**
     * Created in initializeUXVariables and cancelled in onDestroy. It must exist before
     * loadThumbNails' first run, one second after scheduling.
     */
    private TextCrawler textCrawler;
    /**
     * Compared with StaticDeclarations.fragmentInView in onResume and passed to
     * MainActivity.showFragment by the maximise button.
     */
    public static String TAG = "Home Screen";

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Failures while binding views are logged and toasted, not rethrown. A view left unbound then
     * surfaces later as caught exceptions in the methods that use it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        try
        {
            super.onViewCreated(view, savedInstanceState);
            initializeUXVariables(view);
        } catch (Exception e)
        {
            String exceptionString = "[Exception in HomeFragment:onViewCreated] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
            StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
        }
    }

    /**
     * Binds every view field and attaches the listeners. It must run before anything touches those
     * fields. Without an activity it only logs and toasts, and every field stays null.
     */
    private void initializeUXVariables(View view)
    {
        if (getActivity() != null)
        {

            try
            {
                imgSlider = view.findViewById(R.id.image_view);
                ivSpeaker = view.findViewById(R.id.ivSpeaker);
                webView = view.findViewById(R.id.webView);
                iv_close_WebSite = view.findViewById(R.id.iv_close_WebSite);
                webViewGrid = view.findViewById(R.id.horizontal_gridView);
                horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
                videoPlayer = view.findViewById(R.id.video_player);
                verticalSeekBarWrapper = view.findViewById(R.id.verticalSeekBarWrapper);
                seekBarVolume = view.findViewById(R.id.seekBarVolume);
                btnBackward = view.findViewById(R.id.btnBackward);
                btnForward = view.findViewById(R.id.btnForward);
                ivMaxDisplay = view.findViewById(R.id.ivMaxDisplay);
                ivFareSummary = view.findViewById(R.id.ivFareSummary);
                btnToggleSlider = view.findViewById(R.id.btnToggleSlider);
                // The crawler has to exist before loadThumbNails' timer first fires, one second
                // after a code 11 response schedules it.
                textCrawler = new TextCrawler();

                // When the view is recreated after the links already arrived, the strip is opened
                // at once instead of waiting for a touch.
                if (bottomMediaSliderList.size() > 0)
                {
                    mediaBottomSlider();
                }

                // Each of these views is handled by a case of the onClick switch on its view id.
                ivSpeaker.setOnClickListener(this);
                imgSlider.setOnClickListener(this);
                ivMaxDisplay.setOnClickListener(this);
                ivFareSummary.setOnClickListener(this);
                iv_close_WebSite.setOnClickListener(this);
                btnBackward.setOnClickListener(this);
                btnForward.setOnClickListener(this);
                btnToggleSlider.setOnClickListener(this);
                // Returning true consumes every event of the gesture on the video view.
                videoPlayer.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // One touch delivers several events, such as down, move and up. Because
                        // mediaBottomSlider toggles the strip, handling each event would open and
                        // close it again within a single tap. The flag allows one toggle per 100
                        // ms window.
                        if (!isVideoBeingTouched && bottomMediaSliderList.size() > 0)
                        {
                            isVideoBeingTouched = true;

                            mediaBottomSlider();
                            if (getActivity() != null)
                            {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }

                            // Clears the debounce flag 100 ms later, so the next separate tap
                            // toggles the strip again.
                            videoPlayerHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    isVideoBeingTouched = false;
                                }
                            }, 100);
                        }
                        return true;
                    }
                });

                videoPlayer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (bottomMediaSliderList.size() > 0)
                        {
                            mediaBottomSlider();
                        }
                    }
                });
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:initializeUXVariables] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment" + ":initializeUXVariables\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment" + ":initializeUXVariables", Toast.LENGTH_LONG);
        }
    }

    /**
     * Toggles the link strip on the UI thread. When hidden and links are allowed, it rebuilds the
     * strip, shows it and schedules an auto-hide after 5 s. When shown, it hides the strip and
     * shows the toggle button. With no links or the banner disabled, it hides both.
     */
    private void mediaBottomSlider()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The banner flag and a non-empty list are both required. Otherwise the
                        // else at the end hides the strip and the toggle button alike.
                        if (bottomMediaSliderList.size() > 0 && StaticDeclarations.AllowWebLinksBanner)
                        {
                            if (horizontalScrollView.getVisibility() == View.GONE)
                            {
                                horizontalScrollView.setVisibility(View.VISIBLE);
                                btnToggleSlider.setVisibility(View.GONE);

                                // When the two lists match in size, each entry gets a fresh URL
                                // but keeps the thumbnail already fetched at that index. Example:
                                // three links, slidingMediaList empty gives three appended entries
                                // with no thumbnail; a later call with three links keeps the three
                                // thumbnails.
                                for (int i = 0; i < bottomMediaSliderList.size(); i++)
                                {
                                    BottomMediaSlider bottomMediaSlider = new BottomMediaSlider();
                                    bottomMediaSlider.setWebUrl(bottomMediaSliderList.get(i).getLink());
                                    if (slidingMediaList.size() == bottomMediaSliderList.size())
                                    {
                                        bottomMediaSlider.setThumbnailUrl(slidingMediaList.get(i).getThumbnailUrl());
                                        slidingMediaList.set(i, bottomMediaSlider);
                                    } else
                                    {
                                        slidingMediaList.add(bottomMediaSlider);
                                    }
                                }

                                // gridViewSetting then sets the column count again to the full
                                // list size, and that is the value that takes effect.
                                webViewGrid.setNumColumns(slidingMediaList.size() - 1);
                                gridViewSetting(webViewGrid);
                                // Must follow the visibility change above, because
                                // setSpeakerButtonPosition reads the current visibility to choose
                                // its anchor.
                                setSpeakerButtonPosition();
                                CustomAdapter customAdapter = new CustomAdapter(getActivity(), slidingMediaList);
                                webViewGrid.setAdapter(customAdapter);
                                // A tap opens that link as a slider request, so its display time
                                // comes from the matching bottom entry in webViewInteraction.
                                webViewGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                    {
                                        // Set before the page loads, so a slider tick that arrives
                                        // meanwhile takes its stop-video path instead of replacing
                                        // the page.
                                        isWebWorking = true;
                                        handleWebView(slidingMediaList.get(position).getWebUrl(), true);
                                        if (getActivity() != null)
                                        {
                                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                        }
                                    }
                                });

                                // Cancelling the pending hide restarts the 5-second countdown on
                                // each opening. A fresh TimerTask is built below because a
                                // cancelled one cannot be scheduled again.
                                if (hideBottomSliderTimerTask != null)
                                {
                                    hideBottomSliderTimerTask.cancel();
                                    hideBottomSliderTimerTask = null;
                                    hideBottomSliderTimer.purge();
                                }
                                hideBottomSliderTimerTask = new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (getActivity() != null)
                                        {
                                            // The task runs on the Timer thread, and views may
                                            // only be changed on the UI thread.
                                            getActivity().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    try
                                                    {
                                                        horizontalScrollView.setVisibility(View.GONE);
                                                        btnToggleSlider.setVisibility(View.VISIBLE);
                                                        setSpeakerButtonPosition();
                                                    } catch (Exception e)
                                                    {
                                                        String exceptionString = "[Exception in HomeFragment:mediaBottomSlider] \n[" + e.getLocalizedMessage() + "]";
                                                        StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };

                                // 5000 ms after opening, the strip collapses back to the toggle
                                // button unless it is opened again first.
                                hideBottomSliderTimer.schedule(hideBottomSliderTimerTask, 1000 * 5);
                            } else
                            {
                                // The strip was visible, so this call collapses it.
                                horizontalScrollView.setVisibility(View.GONE);
                                btnToggleSlider.setVisibility(View.VISIBLE);
                                setSpeakerButtonPosition();
                            }
                        } else
                        {
                            // With no links, or with web links disabled, neither the strip nor its
                            // toggle is offered, and the speaker button drops to the bottom.
                            horizontalScrollView.setVisibility(View.GONE);
                            btnToggleSlider.setVisibility(View.GONE);
                            setSpeakerButtonPosition();
                        }
                    } catch (Exception e)
                    {
                        String exceptionString = "[Exception in HomeFragment:mediaBottomSlider] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                    }
                }
            });
        }
    }

    /**
     * Anchors the speaker button above the strip when the strip is visible, else above the toggle
     * button, else to the parent bottom. The first two branches build fresh params, which drop any
     * earlier rules. The third edits the existing params and adds a rule to them.
     */
    private void setSpeakerButtonPosition()
    {
        try
        {
            if (horizontalScrollView.getVisibility() == View.VISIBLE)
            {
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeParams.addRule(RelativeLayout.ABOVE, R.id.horizontalScrollView);
                ivSpeaker.setLayoutParams(relativeParams);
            } else if (btnToggleSlider.getVisibility() == View.VISIBLE)
            {
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeParams.addRule(RelativeLayout.ABOVE, R.id.btnToggleSlider);
                ivSpeaker.setLayoutParams(relativeParams);
            } else
            {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) ivSpeaker.getLayoutParams();
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ivSpeaker.setLayoutParams(relativeParams);
            }
        } catch (Exception e)
        {
            String exceptionString = "[Exception in HomeFragment:setSpeakerButtonPosition] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
        }
    }

    /**
     * Fetches strip thumbnails one link at a time. A fixed-rate task runs every 2 s after a 1 s
     * delay and requests a preview only when the previous callback has finished. Example: with
     * three links, fetch 0 at 1 s, then 1 and 2 on later runs once each callback arrives. After
     * that the counter equals 3 and the task idles.
     */
    private void loadThumbNails()
    {
        try
        {
            // The old task is cancelled but the field is replaced, not nulled, here, so
            // callbackResponseReceived's null check keeps seeing a task.
            if (addThumbnailUrlToTimerTask != null)
            {
                addThumbnailUrlToTimerTask.cancel();
                addThumbnailUrlToSliderTimer.purge();
            }
            addThumbnailUrlToTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        LinkPreviewCallback mLinkPreviewCallback = new LinkPreviewCallback()
                        {
                            @Override
                            public void onPre()
                            {

                            }

                            @Override
                            public void onPos(SourceContent sourceContent, boolean isNull)
                            {
                                try
                                {
                                    // Reads the same index that was requested, because
                                    // shouldMoveNext blocked any newer request until this callback
                                    // runs.
                                    BottomMediaSlider bottomMediaSlider = slidingMediaList.get(bottomSliderCounter);
                                    // The first image found on the page becomes the thumbnail. A
                                    // page without images falls back to its own URL.
                                    if (sourceContent.getImages().size() > 0)
                                    {
                                        bottomMediaSlider.setThumbnailUrl(sourceContent.getImages().get(0));
                                    } else
                                    {
                                        bottomMediaSlider.setThumbnailUrl(bottomMediaSlider.getWebUrl());
                                    }

                                    // Stores the result only while the index is inside the current
                                    // link list. Past it, the counter is reset to 0 and then
                                    // incremented to 1 below.
                                    if (bottomSliderCounter < bottomMediaSliderList.size())
                                    {
                                        slidingMediaList.set(bottomSliderCounter, bottomMediaSlider);
                                    } else
                                    {
                                        bottomSliderCounter = 0;
                                    }

                                    // The next run may request again, and the counter moves to the
                                    // next link.
                                    shouldMoveNext = true;
                                    bottomSliderCounter++;
                                } catch (Exception e)
                                {
                                    // Unlocks the loop even when the callback fails, so one bad
                                    // page does not stall every later thumbnail.
                                    shouldMoveNext = true;
                                    e.printStackTrace();
                                }
                            }
                        };

                        // Nothing is requested while a callback is pending or once every link has
                        // been tried.
                        if (shouldMoveNext && bottomSliderCounter < bottomMediaSliderList.size())
                        {
                            textCrawler.makePreview(mLinkPreviewCallback, slidingMediaList.get(bottomSliderCounter).getWebUrl());
                            shouldMoveNext = false;
                        }
                    } catch (Exception e)
                    {
                        String exceptionString = "[Exception in HomeFragment:loadThumbNails:] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                    }
                }
            };

            // Fixed-rate scheduling with a 1000 ms initial delay and a 2000 ms period.
            addThumbnailUrlToSliderTimer.scheduleAtFixedRate(addThumbnailUrlToTimerTask, 1000, 2000);
        } catch (Exception e)
        {
            String exceptionString = "[Exception in HomeFragment:loadThumbNails] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
        }
    }

    /**
     * Sizes the grid to lay out as a single row inside the horizontal scroll view, so the user
     * scrolls sideways through the links.
     */
    private void gridViewSetting(GridView gridView)
    {
        try
        {
            // One column per link. Zero links gives a zero-width grid.
            int numberOfColumnsOnGridView = slidingMediaList.size();
            // The grid width is the item count times the column width. For example, 5 items with a
            // 60sdp dimension of 120 px give 600 px. getDimension already returns pixels, so the
            // density is not applied again.
            int columnWidth = (int) getActivity().getResources().getDimension(R.dimen._60sdp);

            // The explicit width makes the grid as wide as all its columns, and MATCH_PARENT
            // height keeps it in the strip's height.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    numberOfColumnsOnGridView * columnWidth,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            gridView.setLayoutParams(param);
            gridView.setColumnWidth(columnWidth);
            gridView.setHorizontalSpacing(2);
            // STRETCH_SPACING puts any spare width into the gaps between columns and leaves the
            // columns at columnWidth. The 2 px spacing is the minimum gap.
            gridView.setStretchMode(GridView.STRETCH_SPACING);
            gridView.setNumColumns(numberOfColumnsOnGridView);
        } catch (Exception e)
        {
            String exceptionString = "[Exception in HomeFragment:gridViewSetting] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
            StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
        }
    }

    /**
     * Posts the playlist request with code 11, which callbackResponseReceived handles in its
     * MediaObjects branch. Location fields come from the activity and the current trip.
     */
    public void refreshMediaLinks()
    {
        if (getActivity() != null)
        {
            try
            {
                Map<String, String> map = new HashMap<>();
                map.put("type", "");
                map.put("DeviceIMEI", StaticFunctions.getDeviceID(getActivity()));
                map.put("currentLocation", ((MainActivity) getActivity()).currentAddress);
                // Without trip data the drop-off field is sent as an empty string rather than left
                // out.
                map.put("dropOffLocation", (StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getDropOffAddress() : ""));
                new HttpVolleyRequests(getActivity(), this).postHttp(11, map, false, 1);
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:refreshMediaLinks] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment" + ":refreshMediaLinks\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment" + ": refreshMediaLinks", Toast.LENGTH_LONG);
        }
    }

    /**
     * Posts the payment-icon request with code 33. It is called from onResume and again from the
     * 3-second retry task when the connection failed.
     */
    public void loadPaymentTypeIcons()
    {
        if (getActivity() != null)
        {
            try
            {
                Map<String, String> map = new HashMap<>();
                map.put("type", "");
                new HttpVolleyRequests(getActivity(), this).postHttp(33, map, false, 1);
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:loadPaymentTypeIcons] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment" + ":loadPaymentTypeIcons\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment" + ":loadPaymentTypeIcons", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends a view count for a media ID only while the trip state is PICKEDUP and the ID is not
     * already in the global stats list. Because the list is static, an ID recorded once is skipped
     * for later fragments too. Example: showing image "7" twice records one view.
     */
    private void sendMediaStats(String mediaID)
    {
        if (getActivity() != null)
        {
            try
            {
                // Lazily created with mediaListCount as its initial capacity; the list still
                // starts empty.
                if (StaticDeclarations.mediaStatsArrayList == null)
                {
                    StaticDeclarations.mediaStatsArrayList = new ArrayList<String>(mediaListCount);
                }

                // Outside a PICKEDUP trip nothing is sent and nothing is recorded.
                if (((MainActivity) getActivity()).tripState.equalsIgnoreCase("PICKEDUP"))
                {
                    if (StaticDeclarations.mediaStatsArrayList.size() < mediaInfoList.size())
                    {
                        boolean mediaAlreadySent = false;
                        for (int i = 0; i < StaticDeclarations.mediaStatsArrayList.size(); i++)
                        {
                            if (StaticDeclarations.mediaStatsArrayList.get(i).equals(mediaID))
                            {
                                mediaAlreadySent = true;
                                break;
                            }
                        }

                        // Each unrecorded ID triggers a request. The ID is added to the list only
                        // when the code 34 reply succeeds, so it may be posted again until then.
                        if (!mediaAlreadySent)
                        {
                            mediaStatsAPI(mediaID);
                        }
                    } else
                    {
                        boolean mediaAlreadySent = false;
                        for (int i = 0; i < StaticDeclarations.mediaStatsArrayList.size(); i++)
                        {
                            if (StaticDeclarations.mediaStatsArrayList.get(i).equals(mediaID))
                            {
                                mediaAlreadySent = true;
                                break;
                            }
                        }

                        if (!mediaAlreadySent)
                        {
                            mediaStatsAPI(mediaID);
                        }
                    }
                }
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:sendMediaStats] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment" + ":sendMediaStats\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment" + ":sendMediaStats", Toast.LENGTH_LONG);
        }
    }

    /**
     * Posts one view for mediaID with request code 34. The ID is kept in mediaIDTobeSent because
     * the reply handler and its retry read it from there.
     */
    private void mediaStatsAPI(String mediaID)
    {
        if (getActivity() != null)
        {
            try
            {
                mediaIDTobeSent = mediaID;
                Map<String, String> map = new HashMap<>();
                map.put("imageid", mediaID);
                map.put("viewcount", "1");
                new HttpVolleyRequests(getActivity(), this).postHttp(34, map, false, 1);
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:mediaStatsAPI] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment" + ":mediaStatsAPI\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment" + ":mediaStatsAPI", Toast.LENGTH_LONG);
        }
    }

    /**
     * Registers this fragment with the activity's service messenger, sending the fragment instance
     * itself as the message object. removeCallbackListener sends the same object under a different
     * what value.
     */
    private void addCallbackListener()
    {
        if (getActivity() != null)
        {
            try
            {
                // With no messenger bound yet nothing is sent, and nothing retries later.
                if (((MainActivity) getActivity()).backseatServiceMessenger != null)
                {
                    Message msg = Message.obtain();
                    msg.what = 200002;
                    msg.obj = HomeFragment.this;
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (RemoteException e)
            {
                String exceptionString = "[Exception in HomeFragment:AddCallBackListener] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment" + ":AddCallBackListener\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment" + ":AddCallBackListener", Toast.LENGTH_LONG);
        }
    }

    /**
     * The counterpart of addCallbackListener. onStop calls it and then sends the same message once
     * more on its own.
     */
    private void removeCallbackListener()
    {
        if (getActivity() != null)
        {
            try
            {
                if (((MainActivity) getActivity()).backseatServiceMessenger != null)
                {
                    Message msg = Message.obtain();
                    msg.what = 200003;
                    msg.obj = HomeFragment.this;
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (RemoteException e)
            {
                String exceptionString = "[Exception in HomeFragment:RemoveCallBackListener] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment" + ":RemoveCallBackListener\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment" + ":RemoveCallBackListener", Toast.LENGTH_LONG);
        }
    }

    /**
     * Runs only while StaticDeclarations.fragmentInView names this fragment. The order is:
     * register the callback, reopen the strip, restart the playlist, load payment icons, then
     * apply full-screen or fare-summary once per start.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null)
        {
            // Must exist before startMediaSlider below posts its tick.
            if (imageSliderHandler == null)
            {
                imageSliderHandler = new Handler();
            }

            // When another screen is logically in view, resuming does nothing here: no tick is
            // posted and no callback is registered.
            if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG))
            {
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), HomeFragment.class.getSimpleName() + ":onResume\n");
                try
                {
                    ((MainActivity) getActivity()).homeScreenStatus();

                    // Makes this activity the global context used elsewhere in the app.
                    StaticDeclarations.GLOBAL_CONTEXT = getActivity();

                    /**
                     * Register MediaSlider Callback to obtain results
                     * */
                    addCallbackListener();

                    // After the user picks max or fare display, isMaxMinClicked keeps the strip
                    // from reopening on each resume.
                    if (bottomMediaSliderList.size() > 0 && !isMaxMinClicked)
                    {
                        mediaBottomSlider();
                    }

                    // Restarts the playlist from its first item, unless a web page was left
                    // showing, in which case the page stays up.
                    if (!isWebPageShowing)
                    {
                        mediaCounter = 0;
                        startMediaSlider();
                    }

                    /**
                     * Get Payment Type Icons on loading Home Fragment
                     * */
                    loadPaymentTypeIcons();

                    // performClick runs the matching onClick branch exactly as a tap would.
                    // Example: with PIMShowMediaFullScreen on, ivMaxDisplay's branch sets
                    // isAutoFullScreen and shows this screen maximised; with it off, the
                    // fare-summary branch opens the trip detail screen.
                    if (((MainActivity) getActivity()).tripState.equalsIgnoreCase("PICKEDUP") && !StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG) && !isHomeSettingApplied)
                    {
                        isHomeSettingApplied = true;

                        if (StaticDeclarations.PIMShowMediaFullScreen)
                        {
                            ivMaxDisplay.performClick();
                        } else
                        {
                            ivFareSummary.performClick();
                        }
                    } else if (!((MainActivity) getActivity()).tripState.equalsIgnoreCase("PICKEDUP") && !isHomeSettingApplied)
                    {
                        // Before pickup neither display switch is offered.
                        ivMaxDisplay.setVisibility(View.GONE);
                        ivFareSummary.setVisibility(View.GONE);
                        isHomeSettingApplied = true;
                        isAutoFullScreen = false;
                    }
                } catch (Exception e)
                {
                    String exceptionString = "[Exception in HomeFragment:onResume] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                    StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
                }
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment" + ":onResume\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment" + ":onResume", Toast.LENGTH_LONG);
        }
    }

    /**
     * The host must be MainActivity. Any other host throws ClassCastException after
     * super.onAttach, which is caught and only logged.
     */
    @Override
    public void onAttach(@NonNull Context context)
    {
        try
        {
            super.onAttach(context);
            ((MainActivity) context).changeAppLanguage();
        } catch (Exception e)
        {
            String exceptionString = "[Exception in HomeFragment:onAttach] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
        }
    }

    /**
     * Cancels every pending timer task so none of them touches the views after destruction. Only
     * the thumbnail task field is set back to null, which lets a later code 11 response start
     * thumbnail fetching again.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            if (autoImageSliderTimerTask != null)
            {
                autoImageSliderTimerTask.cancel();
                autoImageSliderTimer.purge();
            }

            if (retryPaymentIconLinksTimerTask != null)
            {
                retryPaymentIconLinksTimerTask.cancel();
                retryPaymentIconLinksTimer.purge();
            }

            if (retryMediaStatsTimerTask != null)
            {
                retryMediaStatsTimerTask.cancel();
                retryMediaStatsTimer.purge();
            }

            if (startMediaSliderTimerTask != null)
            {
                startMediaSliderTimerTask.cancel();
                startMediaSliderTimer.purge();
            }

            if (hideSeekBarVolumeTimerTask != null)
            {
                hideSeekBarVolumeTimerTask.cancel();
                hideSeekBarVolumeTimer.purge();
            }

            if (videoPlayTimerTask != null)
            {
                videoPlayTimerTask.cancel();
                videoPlayTimer.purge();
            }

            if (showMaxMinIconTimerTask != null)
            {
                showMaxMinIconTimerTask.cancel();
                showMaxMinIconTimer.purge();
            }

            if (showCrossButtonOnWebsiteTimerTask != null)
            {
                showCrossButtonOnWebsiteTimerTask.cancel();
                showCrossButtonOnWebsiteTimer.purge();
            }

            if (hideBottomSliderTimerTask != null)
            {
                hideBottomSliderTimerTask.cancel();
                hideBottomSliderTimer.purge();
            }

            if (addThumbnailUrlToTimerTask != null)
            {
                addThumbnailUrlToTimerTask.cancel();
                // Nulling this field re-enables the thumbnail start in callbackResponseReceived,
                // which runs only while the field is null.
                addThumbnailUrlToTimerTask = null;
                addThumbnailUrlToSliderTimer.purge();
            }

            // Stops any preview request still in flight, so its callback does not arrive for a
            // destroyed fragment.
            if (textCrawler != null)
            {
                textCrawler.cancel();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach()
    {
        try
        {
            super.onDetach();
        } catch (Exception e)
        {
            String exceptionString = "[Exception in HomeFragment:onDetach] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
        }
    }

    /**
     * Resets state so the next onResume starts fresh, stops all sliding, unregisters from the
     * service and removes the download notification. super.onStop runs last, after this cleanup.
     */
    @Override
    public void onStop()
    {
        if (getActivity() != null)
        {
            try
            {
                // Leaving the screen ends manual browsing, and the full-screen or fare choice is
                // applied again on the next resume.
                isAutoImageSlider = true;
                isHomeSettingApplied = false;
                stopHomeScreenSliding();
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), HomeFragment.class.getSimpleName() + ":onStop\n");

                /**
                 * Unregister mediaSlider callback
                 * */
                removeCallbackListener();

                // Uses the shared notification id, which removes the progress notification of any
                // download.
                if (downloadingNotifyManager != null)
                {
                    downloadingNotifyManager.cancel(notificationID);
                }

                // Sends the same what value and object as removeCallbackListener above, so the
                // service is asked to remove this fragment twice.
                if (getActivity() != null)
                {
                    if (((MainActivity) getActivity()).backseatServiceMessenger != null)
                    {
                        try
                        {
                            Message msg = Message.obtain();
                            msg.what = 200003;
                            msg.obj = this;
                            ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                        } catch (RemoteException e)
                        {
                            String exceptionString = "[Exception in HomeFragment: onStop:REMOVE_CALLBACK_LISTENER] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                        }
                    }
                }
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:onStop] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment" + ":onStop\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment" + ":onStop", Toast.LENGTH_LONG);
        }
        super.onStop();
    }

    /**
     * Stops video and the slider tick, then shows one still frame on the UI thread. The frame is
     * the first "Image" item, or else the first "Web" item with a link, or else a bundled
     * drawable. Example: [Video, Web, Image] loads the web page at index 1. Nothing changes while
     * a web page is active.
     */
    public void stopHomeScreenSliding()
    {
        if (getActivity() != null)
        {
            try
            {
                stopVideo();

                // In manual mode image loading was already paused when the image was tapped.
                if (isAutoImageSlider)
                {
                    Glide.with(getActivity()).pauseRequests();
                }

                // Removing the queued tick stops the slider. It restarts only when
                // startMediaSlider is called again.
                if (imageSliderHandler != null)
                {
                    imageSliderHandler.removeCallbacks(imageSliderRunnable);
                }

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isWebWorking)
                        {
                            showMedia(View.GONE, View.VISIBLE, View.GONE);
                        }

                        // When mediaCounter is out of range, for example equal to the list size
                        // after the last item, no still frame is chosen and only the image view is
                        // shown.
                        if (!isWebWorking && mediaCounter >= 0 && mediaCounter < mediaInfoList.size())
                        {
                            boolean isStillFrameShown = false;
                            for (int i = 0; i < mediaInfoList.size(); i++)
                            {
                                if (mediaInfoList.get(i).getMediaType().equalsIgnoreCase("Image"))
                                {
                                    isStillFrameShown = true;
                                    showMedia(View.GONE, View.VISIBLE, View.GONE);
                                    showImage(i);
                                    break;
                                } else if (mediaInfoList.get(i).getMediaType().startsWith("Web") && !mediaInfoList.get(i).getLink().isEmpty())
                                {
                                    isStillFrameShown = true;
                                    showMedia(View.GONE, View.GONE, View.VISIBLE);
                                    loadWebsite(mediaInfoList.get(i).getLink(), false);
                                    break;
                                }
                            }

                            // No image or linked web item exists in the list, so the bundled
                            // drawable is shown.
                            if (!isStillFrameShown)
                            {
                                showMedia(View.GONE, View.VISIBLE, View.GONE);
                                imgSlider.setImageResource(R.drawable.lax_airport);
                            }
                        }
                    }
                });
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:stopHomeScreenSliding] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment" + ":stopHomeScreenSliding\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment" + ":stopHomeScreenSliding", Toast.LENGTH_LONG);
        }
    }

    /**
     * pause rather than stopPlayback keeps the loaded video and its position. Cancelling the
     * play-time task stops it from calling playNextMedia after the stop.
     */
    public void stopVideo()
    {
        if (getActivity() != null)
        {
            try
            {
                videoPlayer.pause();
                isVideoPlaying = false;
                if (videoPlayTimerTask != null)
                {
                    videoPlayTimerTask.cancel();
                    videoPlayTimerTask = null;
                    videoPlayTimer.purge();
                }
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:stopVideo] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Loads url into the web view with JavaScript on and an error-logging client. A slider request
     * starts the hold timers at once; otherwise they start on the first touch of the page. The
     * mediaCounter snapshot taken last is what closing the page returns to.
     */
    private void loadWebsite(final String url, final boolean isSliderRequest)
    {
        if (getActivity() != null)
        {
            try
            {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                    {

                        try
                        {
                            StaticFunctions.showToast("Failing URL: " + failingUrl + " Description: " + description + "Error Code: " + errorCode, Toast.LENGTH_LONG);
                            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Failing URL: " + failingUrl + " Description: " + description + "Error Code: " + errorCode + "\n");
                        } catch (Exception e)
                        {
                            String exceptionString = "[Exception in HomeFragment:loadWebsite:onReceivedError] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                        }
                    }
                });

                // Playlist "Web" items pass false, so isWebWorking stays false and the normal tick
                // moves past the page after its appearance time unless the user touches it.
                if (isSliderRequest)
                {
                    webViewInteraction(url, true);
                }

                // Every touch event restarts the 30-second hold, so the page stays while the user
                // keeps using it. Returning false lets the WebView still scroll and follow links.
                // The listener always passes false, so touching a strip page also switches it to
                // the 30-second hold.
                webView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        webViewInteraction(url, false);
                        return false;
                    }
                });

                webView.loadUrl(url);
                // For a strip link this is the counter after the shown item, for example 5 while
                // item 4 is on screen. Closing then steps back to 4 and shows that item again. For
                // a playlist page it is the page's own index, because the tick increments only
                // after this call returns.
                mediaCounterBeforeWebSiteLoading = mediaCounter;
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:loadWebsite] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Holds a web page on screen. It pauses the slider, then schedules a task that resumes it
     * after the link's own display time for a slider request, or 30 s after a touch. It also
     * reveals the close button after 3 s and the max/min button after 10 s, depending on settings.
     */
    private void webViewInteraction(final String url, final boolean isSliderRequest)
    {
        try
        {
            // A slider request whose link matches no slider entry stays up for 10 seconds.
            long webLinkAppearanceTimeInSeconds = 10;
            // There is no break, so when a link appears more than once the last matching entry's
            // time wins. Example: a time of 15 gives a 15000 ms hold.
            for (int i = 0; i < bottomMediaSliderList.size(); i++)
            {
                if (url.equalsIgnoreCase(bottomMediaSliderList.get(i).getLink()))
                {
                    webLinkAppearanceTimeInSeconds = bottomMediaSliderList.get(i).getMediaAppearanceTime();
                }
            }

            // Set first, so any tick or startMediaSlider call made meanwhile takes the stop-video
            // path instead of replacing the page.
            isWebWorking = true;
            if (isAutoImageSlider && getActivity() != null)
            {
                Glide.with(getActivity()).pauseRequests();
            }

            if (imageSliderHandler != null)
            {
                imageSliderHandler.removeCallbacks(imageSliderRunnable);
            }

            // Each call reschedules from now, so a stream of touches keeps pushing the resume back
            // until 30 s after the last one.
            if (startMediaSliderTimerTask != null)        //cancel previously scheduled task
            {
                startMediaSliderTimerTask.cancel();
                startMediaSliderTimerTask = null;
                startMediaSliderTimer.purge();
            }

            startMediaSliderTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {

                    // Only a slider request rewinds the counter, and only from a positive
                    // snapshot. Example: snapshot 5 gives counter 4, so the item shown before the
                    // page appears again.
                    if (isSliderRequest && mediaCounterBeforeWebSiteLoading > 0)
                    {
                        mediaCounter = mediaCounterBeforeWebSiteLoading;
                        mediaCounter--;
                    }

                    // Past the last entry the counter wraps to the first, as the slider does.
                    if (mediaCounter >= mediaInfoList.size())
                    {
                        // Also covers a playlist that shrank while the page was up.
                        mediaCounter = 0;
                    }

                    // Cleared before the call below, because startMediaSlider refuses to post a
                    // tick while a page is active.
                    isWebWorking = false;
                    // This runs on the Timer thread. showMedia and videoPlayer.resume() are posted
                    // to the UI thread, while startMediaSlider is called from here directly.
                    if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image"))
                    {
                        showMedia(View.GONE, View.VISIBLE, View.GONE);
                    } else if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Video"))
                    {
                        showMedia(View.VISIBLE, View.GONE, View.GONE);
                        videoPlayer.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                videoPlayer.resume();
                            }
                        });
                    }
                    startMediaSlider();
                }
            };

            // Example: a slider link with time 10 resumes after 10000 ms, and a touch resumes
            // after 30000 ms.
            startMediaSliderTimer.schedule(startMediaSliderTimerTask, isSliderRequest ? webLinkAppearanceTimeInSeconds * 1000 : 1000 * 30);

            if (showCrossButtonOnWebsiteTimerTask != null)
            {
                showCrossButtonOnWebsiteTimerTask.cancel();
                showCrossButtonOnWebsiteTimerTask = null;
                showCrossButtonOnWebsiteTimer.purge();
            }

            // The close button only exists for web links. It is hidden now and shown again 3 s
            // later, so an accidental touch right after opening cannot close the page.
            if (StaticDeclarations.AllowWebLinksBanner)
            {
                showCrossButtonOnWebsiteTimerTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        iv_close_WebSite.setVisibility(View.VISIBLE);
                                    } catch (Exception e)
                                    {
                                        String exceptionString = "[Exception in HomeFragment:webViewInteraction:setOnTouchListener] \n[" + e.getLocalizedMessage() + "]";
                                        StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                                    }
                                }
                            });
                        }
                    }
                };

                showCrossButtonOnWebsiteTimer.schedule(showCrossButtonOnWebsiteTimerTask, 1000 * 3);
                // Hidden straight away. The task above shows it again after 3000 ms.
                iv_close_WebSite.setVisibility(View.GONE);
            }

            // Whichever display switch the current mode offers, the fare icon when maximised or
            // the max icon otherwise, is hidden while the page opens and shown after 10 s.
            if (StaticDeclarations.PIMShowMediaFullScreen)
            {
                if (showMaxMinIconTimerTask != null)
                {
                    showMaxMinIconTimerTask.cancel();
                    showMaxMinIconTimerTask = null;
                    showMaxMinIconTimer.purge();
                }

                showMaxMinIconTimerTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        if (isAutoFullScreen)
                                        {
                                            ivFareSummary.setVisibility(View.VISIBLE);
                                        } else
                                        {
                                            ivMaxDisplay.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e)
                                    {
                                        String exceptionString = "[Exception in HomeFragment:webViewInteraction:setOnTouchListener] \n[" + e.getLocalizedMessage() + "]";
                                        StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                                    }
                                }
                            });
                        }
                    }
                };

                showMaxMinIconTimer.schedule(showMaxMinIconTimerTask, 1000 * 10);

                if (isAutoFullScreen)
                {
                    ivFareSummary.setVisibility(View.GONE);
                } else
                {
                    ivMaxDisplay.setVisibility(View.GONE);
                }
            }
        } catch (Exception e)
        {
            String exceptionString = "[Exception in HomeFragment:loadWebsite:webViewInteraction] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
        }
    }

    /**
     * Starts or restarts the slider. It builds the tick once, drops any queued copy and posts it
     * after 100 ms, so at most one tick is pending. Each tick wraps the counter, picks the item's
     * display time, shows or starts the item and reposts itself. While a page is active it only
     * stops the video.
     */
    private void startMediaSlider()
    {
        if (getActivity() != null)
        {
            try
            {
                if (!isWebWorking)
                {
                    if (imageSliderRunnable == null)
                    {
                        imageSliderRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // When the home screen is inactive the tick ends without
                                    // reposting, so the slider stays stopped until
                                    // startMediaSlider runs again.
                                    if (isHomeScreenActive)
                                    {
                                        // An empty playlist also ends the tick without reposting,
                                        // so the slider waits for the next restart.
                                        if (mediaInfoList.size() > 0)
                                        {
                                            if (mediaCounter >= mediaInfoList.size())
                                            {
                                                mediaCounter = 0;
                                            }

                                            if (mediaCounter < mediaInfoList.size())
                                            {
                                                // The current item's appearance time sets the next
                                                // tick. Example: 8 gives 8000 ms. A video skipped
                                                // for lack of a swiper still sets this delay before
                                                // the next item is tried.
                                                counterDelay = mediaInfoList.get(mediaCounter).getMediaAppearanceTime();
                                            }
                                            // Read from preferences on every tick, so a swiper
                                            // connected later allows videos from the next tick on.
                                            Device bluetoothDevice = AppSharedPreferences.getSwiperBluetoothDeviceInfo(getActivity());

                                            // While a video plays, ticks change nothing and only
                                            // repost. playNextMedia advances past the video
                                            // instead.
                                            if (!videoPlayer.isPlaying() && !isVideoPlaying)
                                            {
                                                // No video is started while a download is in
                                                // progress. The counter is not incremented when the
                                                // video is fetched, so the same video entry is tried
                                                // again on the next tick; without a swiper it is
                                                // skipped.
                                                if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Video") && !StaticDeclarations.IS_VIDEO_DOWNLOADING)
                                                {
                                                    // Videos play only while a swiper is connected over usb or paired
                                                    if (bluetoothDevice != null && !bluetoothDevice.getName().isEmpty() && (bluetoothDevice.getName().contains("usb") || StaticDeclarations.ingenicoSdk.isPaired(bluetoothDevice)))
                                                    {
                                                        try
                                                        {
                                                            /**Extract video link from media list**/
                                                            videoLink = mediaInfoList.get(mediaCounter).getLink();
                                                            // Captured now because onPostExecute reads it later
                                                            // to schedule the forced advance.
                                                            videoPlayTime = mediaInfoList.get(mediaCounter).getMediaAppearanceTime();
                                                            isWebPageShowing = false;

                                                            if (getActivity() != null)
                                                            {
                                                                // Offline, nothing downloads and the connection
                                                                // banner appears. The counter stays on the video, so
                                                                // the next tick tries it again.
                                                                if (StaticFunctions.isNetworkConnected(getActivity()))
                                                                {
                                                                    ((MainActivity) getActivity()).tvInternet.setVisibility(View.GONE);
                                                                    // The counter is not advanced here; playNextMedia
                                                                    // does that when the video ends, fails or runs out
                                                                    // of time. AsyncTask.execute runs tasks one after
                                                                    // another on a single background thread.
                                                                    new DownloadAndPlayVideo(getActivity()).execute(videoLink);
                                                                } else
                                                                {
                                                                    ((MainActivity) getActivity()).tvInternet.setVisibility(View.VISIBLE);
                                                                }
                                                            }
                                                        } catch (Exception e)
                                                        {
                                                            String exceptionString = "[Exception in HomeFragment:startMediaSlider:Video] \n[" + e.getLocalizedMessage() + "]";
                                                            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                                                        }
                                                    } else
                                                    {
                                                        // Without a usable swiper the video is skipped, and
                                                        // the next tick shows the following item.
                                                        mediaCounter++;
                                                    }
                                                } else
                                                {
                                                    // A non-video item clears any saved position, so the
                                                    // next video starts from its beginning.
                                                    videoCurrentPosition = 0;
                                                    try
                                                    {
                                                        // A "Web" item with an empty link, or any other
                                                        // type, matches neither branch. It is skipped
                                                        // silently but the counter still advances past it.
                                                        if (mediaInfoList.get(mediaCounter).getMediaType().startsWith("Web") && !mediaInfoList.get(mediaCounter).getLink().isEmpty())
                                                        {
                                                            handleWebView(mediaInfoList.get(mediaCounter).getLink(), false);
                                                        } else if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image"))
                                                        {
                                                            showMedia(View.GONE, View.VISIBLE, View.GONE);
                                                            isWebPageShowing = false;
                                                            showImage(mediaCounter);
                                                        }
                                                        // Advanced after the item is shown, so mediaCounter
                                                        // always points one past what is on screen here.
                                                        mediaCounter++;
                                                    } catch (Exception e)
                                                    {
                                                        String exceptionString = "[Exception in HomeFragment:startMediaSlider:Image and WebSite] \n[" + e.getLocalizedMessage() + "]";
                                                        StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                                                    }
                                                }
                                            }
                                            // Reposts the same runnable. Example: counterDelay 12
                                            // gives the next tick after 12000 ms.
                                            imageSliderHandler.postDelayed(imageSliderRunnable, (counterDelay) * 1000);
                                        }
                                    }
                                } catch (Exception e)
                                {
                                    String exceptionString = "[Exception in HomeFragment:startMediaSlider] \n[" + e.getLocalizedMessage() + "]";
                                    StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                                }
                            }
                        };
                    }
                    // Removing first guarantees that a second start does not leave two ticks
                    // running in parallel.
                    imageSliderHandler.removeCallbacks(imageSliderRunnable);
                    imageSliderHandler.postDelayed(imageSliderRunnable, 100);
                } else
                {
                    // A page holds the screen, so no tick is posted and any playing video is
                    // paused.
                    stopVideo();
                    StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Web working from startMediaSlider\n");
                }
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:startMediaSlider] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Pauses a playing video and saves its position for the next start, then shows only the web
     * view and loads the link.
     */
    private void handleWebView(String link, boolean isSliderRequest)
    {
        try
        {
            if (videoPlayer.isPlaying())
            {
                videoPlayer.pause();
                videoCurrentPosition = videoPlayer.getCurrentPosition();
            }
            showMedia(View.GONE, View.GONE, View.VISIBLE);

            loadWebsite(link, isSliderRequest);
        } catch (Exception e)
        {
            String exceptionString = "[Exception in HomeFragment:handleWebView] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
        }
    }

    /**
     * Loads the "Image" item at position into the image view through Glide with automatic disk
     * caching, and requests a view stat for it. In manual mode it also restarts the 10-second
     * countdown back to automatic sliding. Non-image positions load nothing, although the
     * countdown still restarts.
     */
    private void showImage(int position)
    {
        if (getActivity() != null)
        {
            try
            {
                /**Extract image url from media list**/
                if (mediaInfoList.size() > 0 && position < mediaInfoList.size() && mediaInfoList.get(position).getMediaType().equalsIgnoreCase("Image"))
                {
                    // AUTOMATIC lets Glide choose what to cache on disk for each remote image.
                    Glide.with(this).load(mediaInfoList.get(position).getLink()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(imgSlider);

                    if (position < mediaInfoList.size())
                    {
                        mediaType = "Image";
                        sendMediaStats(mediaInfoList.get(position).getId());
                    }
                }

                // Each manual step restarts the countdown, so the slider resumes 10 s after the
                // user's last arrow tap.
                if (!isAutoImageSlider)
                {
                    if (autoImageSliderTimerTask != null)
                    {
                        autoImageSliderTimerTask.cancel();
                        autoImageSliderTimer.purge();
                    }
                    // When it fires, the task hides the arrows, resumes automatic mode and
                    // restarts the slider on the UI thread.
                    autoImageSliderTimerTask = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            if (getActivity() != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        isAutoImageSlider = true;
                                        btnBackward.setVisibility(View.GONE);
                                        btnForward.setVisibility(View.GONE);

                                        startMediaSlider();
                                        autoImageSliderTimerTask.cancel();
                                        autoImageSliderTimer.purge();
                                    }
                                });
                            }
                        }
                    };

                    autoImageSliderTimer.schedule(autoImageSliderTimerTask, 1000 * 10);
                }
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:showImage] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Deletes .mp4 files in the external storage root whose names match no current "Video" item.
     * Names are built the way doInBackground saves them. Example: name "intro" with link
     * ".../a.mp4" keeps "intro.mp4". An empty playlist deletes nothing, and files with other
     * extensions are never considered.
     */
    private void deleteUnnessaryMedia()
    {
        try
        {
            if (mediaInfoList.size() > 0)
            {
                //Locate the external storage directory
                File directory = Environment.getExternalStorageDirectory();
                //Get All files in this directory
                File[] files = directory.listFiles();
                //Get the list of media names which are on server database
                ArrayList<String> mediaNameList = new ArrayList<String>();
                //Get the list of media names that are on local directory
                ArrayList<File> mediaFileList = new ArrayList<File>();
                //Local files that are no longer on the server
                ArrayList<File> filesToBeDeleted = new ArrayList<File>();

                /**Get medias names that are on server database**/
                for (int i = 0; i < mediaInfoList.size(); i++)
                {
                    // Only "Video" items are downloaded, so only their names count as ones to
                    // keep.
                    if (mediaInfoList.get(i).getMediaType().equalsIgnoreCase("Video"))
                    {
                        // Compared under the name the download saves it as: the link's
                        // extension is added to a name that does not end in ".mp4".
                        String mediaName = mediaInfoList.get(i).getMediaName();
                        String link = mediaInfoList.get(i).getLink();
                        // Example: name "clip" with a link ending ".webm" gives "clip.webm", which
                        // never matches an .mp4 file, so such a file is not listed here.
                        mediaNameList.add(mediaName.endsWith(".mp4") ? mediaName : mediaName + (link.endsWith(".mp4") ? ".mp4" : link.substring(link.lastIndexOf("."))));
                    }
                }

                /**Get mp4 files from files in directory**/
                for (File fileName : files)
                {
                    // Only .mp4 files in the root are candidates for deletion.
                    if (fileName.getName().endsWith(".mp4"))
                    {
                        mediaFileList.add(fileName.getAbsoluteFile());
                    }
                }

                // The flag is set by the inner loop for each file. When the playlist has no
                // "Video" items the inner loop never runs, the flag stays false, and every .mp4
                // file in the root is marked for deletion.
                boolean isMediaOnDb = false;
                for (int i = 0; i < mediaFileList.size(); i++)
                {
                    for (int j = 0; j < mediaNameList.size(); j++)
                    {
                        String mediaName = mediaNameList.get(j);
                        String fileName = mediaFileList.get(i).getName();
                        if (mediaName.equals(fileName))
                        {
                            isMediaOnDb = true;
                            break;
                        } else
                        {
                            isMediaOnDb = false;
                        }
                    }

                    if (!isMediaOnDb && i < mediaFileList.size())
                    {
                        filesToBeDeleted.add(mediaFileList.get(i));
                    }
                }

                // Deletion happens after the scan, so the directory is not changed while it is
                // being compared.
                if (filesToBeDeleted.size() > 0)
                {
                    for (File file : filesToBeDeleted)
                    {
                        file.delete();
                    }
                }
            }
        } catch (Exception e)
        {
            String exceptionString = "[Exception in HomeFragment:deleteUnneededMedia] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
            StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
        }
    }

    /**
     * Dispatches request replies by code: 11 rebuilds the playlist and strip, 33 the payment
     * icons, and 34 confirms a view stat. Failed replies to 33 and 34 retry after a delay, but
     * only for the exact connection-failure message.
     */
    @Override
    public void callbackResponseReceived(int callbackResponseCode, JSONObject responseObject, int responseLength)
    {
        if (getActivity() != null)
        {
            if (callbackResponseCode == 11) /**Refresh Media Links**/
            {
                // An empty or missing reply leaves the current playlist as it is.
                if (responseLength > 0 && responseObject != null)
                {
                    try
                    {
                        JSONArray jsonArray = responseObject.getJSONArray("MediaObjects");
                        // The lists are cleared only for a non-empty array, so an empty
                        // MediaObjects array keeps the old playlist. mediaListCount counts every
                        // entry, "Web" items included.
                        if (jsonArray.length() > 0)
                        {
                            mediaInfoList.clear();
                            bottomMediaSliderList.clear();
                            mediaListCount = jsonArray.length();
                        }

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            try
                            {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Entries without MediaType are dropped. A parse error in one
                                // entry drops only that entry, through the inner catch.
                                if (jsonObject.has("MediaType"))
                                {
                                    MediaInfo mediaInfo = new MediaInfo();
                                    mediaInfo.setId(jsonObject.has("ID") ? jsonObject.getString("ID") : "");
                                    mediaInfo.setLink(jsonObject.has("Link") ? jsonObject.getString("Link") : "");
                                    mediaInfo.setMediaType(jsonObject.has("MediaType") ? jsonObject.getString("MediaType") : "");
                                    mediaInfo.setMediaName(jsonObject.has("MediaName") ? jsonObject.getString("MediaName") : "");

                                    // A missing, empty or non-positive time leaves MediaInfo's own
                                    // default. A non-numeric value makes getInt throw, which drops
                                    // the whole entry.
                                    if (jsonObject.has("MediaAppearenceTime") && !jsonObject.getString("MediaAppearenceTime").isEmpty())
                                    {
                                        if (jsonObject.getInt("MediaAppearenceTime") > 0)
                                        {
                                            mediaInfo.setMediaAppearanceTime(jsonObject.getInt("MediaAppearenceTime"));
                                        }
                                    }

                                    // With the banner on, entries are routed by type in response
                                    // order. Example: [Image, Web, Video] gives the playlist
                                    // [Image, Video] and the strip [Web]. With the banner off,
                                    // every type goes to the playlist.
                                    if (mediaInfoList.size() == jsonArray.length())
                                    {
                                        if (!StaticDeclarations.AllowWebLinksBanner)
                                        {
                                            mediaInfoList.set(i, mediaInfo);
                                        } else
                                        {
                                            if (mediaInfo.getMediaType().startsWith("Web"))    /**Add to bottom sliding list**/
                                            {
                                                bottomMediaSliderList.set(i, mediaInfo);
                                            } else    /**Add to main list**/
                                            {
                                                mediaInfoList.set(i, mediaInfo);
                                            }
                                        }
                                    } else
                                    {
                                        if (!StaticDeclarations.AllowWebLinksBanner)
                                        {
                                            mediaInfoList.add(mediaInfo);
                                        } else
                                        {
                                            if (mediaInfo.getMediaType().startsWith("Web"))    /**Add to bottom sliding list**/
                                            {
                                                bottomMediaSliderList.add(mediaInfo);
                                            } else    /**Add to main list**/
                                            {
                                                mediaInfoList.add(mediaInfo);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e)
                            {
                                String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:GetBackSeatDeviceMediaLinks:Media data parsing] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                            }
                        }

                        // Thumbnails are fetched only once per fragment, because the timer task is
                        // set back to null only when the fragment is destroyed. Later refreshes
                        // only rebuild the URLs and keep the thumbnails already fetched when the
                        // sizes match.
                        if (StaticDeclarations.AllowWebLinksBanner && addThumbnailUrlToTimerTask == null && bottomMediaSliderList.size() > 0)
                        {
                            // Rebuilds the strip entries in place, keeping thumbnails when the
                            // sizes match, the same way mediaBottomSlider does.
                            for (int i = 0; i < bottomMediaSliderList.size(); i++)
                            {
                                BottomMediaSlider bottomMediaSlider = new BottomMediaSlider();
                                bottomMediaSlider.setWebUrl(bottomMediaSliderList.get(i).getLink());
                                if (slidingMediaList.size() == bottomMediaSliderList.size())
                                {
                                    bottomMediaSlider.setThumbnailUrl(slidingMediaList.get(i).getThumbnailUrl());
                                    slidingMediaList.set(i, bottomMediaSlider);
                                } else
                                {
                                    slidingMediaList.add(bottomMediaSlider);
                                }
                            }
                            loadThumbNails();
                        }

                        // Runs after the new playlist is in place, so videos dropped from the
                        // server are removed from storage.
                        deleteUnnessaryMedia();
                    } catch (Exception e)
                    {
                        String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:GetBackSeatDeviceMediaLinks] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                    }
                }
            } else if (callbackResponseCode == 33) /**Refresh Payment Type Icon Links**/
            {
                try
                {
                    if (responseLength > 0 && responseObject != null)
                    {
                        try
                        {
                            JSONArray jsonArray;
                            // Either key is accepted for the icon array.
                            if (responseObject.has("MediaObjects"))
                            {
                                jsonArray = responseObject.getJSONArray("MediaObjects");
                            } else
                            {
                                jsonArray = responseObject.getJSONArray("PaymentIcons");
                            }

                            // A size change rebuilds the list from scratch. An equal size
                            // overwrites entries by index below.
                            if (paymentIconInfoList.size() != jsonArray.length())
                            {
                                paymentIconInfoList.clear();
                            }
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // getString throws when a field is missing, and the inner catch
                                // then ends the loop. Icons already stored before that entry are
                                // kept.
                                String mediaType = jsonObject.getString("MediaType");

                                /**Only image entries are used as payment type icons**/
                                if (mediaType.equalsIgnoreCase("Image"))
                                {
                                    PaymentIcons paymentIcons = new PaymentIcons();
                                    paymentIcons.setIconID(jsonObject.getString("ID"));
                                    paymentIcons.setIconLink(jsonObject.getString("Link"));
                                    // The icon name is the media name up to its first dot.
                                    // Example: "card.png" gives "card", and "a.b.png" gives "a".
                                    paymentIcons.setIconName(jsonObject.getString("MediaName").split("\\.")[0]);

                                    // When the list's size equals the response length, entries
                                    // are overwritten by index. Otherwise the list was cleared
                                    // above and they are appended, so a response with non-image
                                    // items does not add the icons again.
                                    if (paymentIconInfoList.size() == jsonArray.length())
                                    {
                                        paymentIconInfoList.set(i, paymentIcons);
                                    } else
                                    {
                                        paymentIconInfoList.add(paymentIcons);
                                    }
                                }
                            }
                        } catch (Exception e)
                        {
                            String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:GetPaymentTypeIconLinks] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                        }
                    } else
                    {
                        // Only the exact connection-failure message triggers a retry. Any other
                        // failure leaves the current icon list.
                        if (responseObject != null)
                        {
                            if (responseObject.has("responseMessage") && responseObject.getString("responseMessage").equals("Connection Could not be Established."))
                            {
                                // One retry is pending at a time, and retries continue every 3 s
                                // until the connection succeeds.
                                if (retryPaymentIconLinksTimerTask != null)
                                {
                                    retryPaymentIconLinksTimerTask.cancel();
                                    retryPaymentIconLinksTimer.purge();
                                }
                                retryPaymentIconLinksTimerTask = new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        loadPaymentTypeIcons();
                                    }
                                };
                                // The retry calls loadPaymentTypeIcons from the Timer thread 3000
                                // ms later.
                                retryPaymentIconLinksTimer.schedule(retryPaymentIconLinksTimerTask, 1000 * 3);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:GetPaymentTypeIconLinks] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                }
            }
            /**Media stats**/
            else if (callbackResponseCode == 34)
            {
                try
                {
                    if (responseLength > 0 && responseObject != null)
                    {
                        try
                        {
                            String responseCode = "";
                            if (responseObject.has("ResponseCode"))
                            {
                                responseCode = responseObject.getString("ResponseCode");
                            }

                            // Only ResponseCode "1" records the ID. A missing code leaves the
                            // empty string, which records nothing.
                            if (responseCode.equals("1"))
                            {
                                if (StaticDeclarations.mediaStatsArrayList == null)
                                {
                                    StaticDeclarations.mediaStatsArrayList = new ArrayList<String>(mediaListCount);
                                }

                                // The ID is added on the UI thread. mediaIDTobeSent is read only
                                // when that runnable runs, so it records whatever ID is current at
                                // that moment.
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The list is capped at the playlist length. Example:
                                        // mediaListCount 5 records at most five IDs; after that
                                        // sendMediaStats still checks for duplicates and sends
                                        // unrecorded IDs, but no more are recorded.
                                        if (StaticDeclarations.mediaStatsArrayList.size() < mediaListCount)
                                        {
                                            try
                                            {
                                                StaticDeclarations.mediaStatsArrayList.add(mediaIDTobeSent);
                                                StaticFunctions.WriteinLogFile("MediaStats", "MediaID: " + mediaIDTobeSent + " Confirmation# " + (StaticDeclarations.tripData == null ? "" : StaticDeclarations.tripData.getConfirmationNumber()) + " mediaType: " + mediaType + "\n");
                                                Log.d("MediaStats", "MediaID: " + mediaIDTobeSent + " Confirmation# " + (StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "") + " MediaType: " + mediaType + "\n");
                                                StaticFunctions.showToast(mediaType + "Sent Successfully", Toast.LENGTH_LONG);
                                            } catch (Exception e)
                                            {
                                                String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:updateMediaStats] \n[" + e.getLocalizedMessage() + "]";
                                                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e)
                        {
                            String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:UpdateBackSeatMediaViewedStats] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                        }
                    } else
                    {
                        if (responseObject != null)
                        {
                            if (responseObject.has("responseMessage") && responseObject.getString("responseMessage").equals("Connection Could not be Established."))
                            {
                                if (retryMediaStatsTimerTask != null)
                                {
                                    retryMediaStatsTimerTask.cancel();
                                    retryMediaStatsTimer.purge();
                                }
                                // The retry runs sendMediaStats again with the stored ID 2000 ms
                                // later, which checks the trip state and duplicates once more
                                // before posting.
                                retryMediaStatsTimerTask = new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sendMediaStats(mediaIDTobeSent);
                                    }
                                };
                                retryMediaStatsTimer.schedule(retryMediaStatsTimerTask, 1000 * 2);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:UpdateBackSeatMediaViewedStats] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                }
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles every bound button. The switch assumes the host is MainActivity, and an exception in
     * any case is caught below and logged and toasted.
     */
    @Override
    public void onClick(View view)
    {
        if (getActivity() != null)
        {
            try
            {
                switch (view.getId())
                {
                    // The speaker button shows the volume bar, syncs it with the stream and
                    // schedules it to hide again.
                    case R.id.ivSpeaker:
                        unMuteSpeaker();

                        if (getActivity() != null)
                        {
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                        break;
                    // Tapping the image enters manual browsing: the tick and image loading pause,
                    // the arrows appear, and a 10-second countdown returns to automatic sliding.
                    case R.id.image_view:
                        try
                        {
                            // Must be cleared before the check below, which decides whether to
                            // start the countdown back to automatic mode.
                            isAutoImageSlider = false;

                            if (bottomMediaSliderList.size() > 0)
                            {
                                mediaBottomSlider();
                            }

                            if (getActivity() != null)
                            {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }

                            // Pauses Glide requests for the activity. A later load through
                            // showImage uses the fragment's own Glide request manager.
                            Glide.with(getActivity()).pauseRequests();

                            if (imageSliderHandler != null)
                            {
                                imageSliderHandler.removeCallbacks(imageSliderRunnable);
                            }

                            btnBackward.setVisibility(View.VISIBLE);
                            btnForward.setVisibility(View.VISIBLE);

                            if (!isAutoImageSlider)
                            {
                                if (autoImageSliderTimerTask != null)
                                {
                                    autoImageSliderTimerTask.cancel();
                                    autoImageSliderTimer.purge();
                                }
                                autoImageSliderTimerTask = new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (getActivity() != null)
                                        {
                                            getActivity().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    isAutoImageSlider = true;
                                                    btnBackward.setVisibility(View.GONE);
                                                    btnForward.setVisibility(View.GONE);

                                                    startMediaSlider();
                                                    autoImageSliderTimerTask.cancel();
                                                    autoImageSliderTimer.purge();
                                                }
                                            });
                                        }
                                    }
                                };

                                autoImageSliderTimer.schedule(autoImageSliderTimerTask, 1000 * 10);
                            }
                        } catch (Exception e)
                        {
                            String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:onClick] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                        }
                        break;
                    // Closing a page cancels its pending resume, steps back to the item shown
                    // before it, shows that item and restarts the slider at once. Example:
                    // snapshot 5 gives counter 4, so item 4 is shown again. An empty playlist
                    // makes get(0) throw, which is caught and toasted.
                    case R.id.iv_close_WebSite:

                        try
                        {
                            if (startMediaSliderTimerTask != null)        //cancel previously scheduled task
                            {
                                startMediaSliderTimerTask.cancel();
                                startMediaSliderTimerTask = null;
                                startMediaSliderTimer.purge();
                            }

                            // A snapshot of 0 leaves the counter where it is.
                            if (mediaCounterBeforeWebSiteLoading > 0)
                            {
                                mediaCounter = mediaCounterBeforeWebSiteLoading;
                                mediaCounter--;
                            }

                            // Past the last entry the counter wraps to the first, as the slider does.
                            if (mediaCounter >= mediaInfoList.size())
                            {
                                mediaCounter = 0;
                            }

                            isWebWorking = false;
                            if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image"))
                            {
                                showMedia(View.GONE, View.VISIBLE, View.GONE);
                            } else if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Video"))
                            {
                                showMedia(View.VISIBLE, View.GONE, View.GONE);
                                // Resumes the paused video view in place, keeping its position.
                                videoPlayer.resume();
                            }
                            startMediaSlider();
                        } catch (Exception e)
                        {
                            String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:onClick:iv_close_WebSite] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
                            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                        }
                        break;
                    // Steps back one item, then walks back to the nearest "Image". If none comes
                    // before, it stops at 0 whatever type that is. Example: [Image, Video, Video]
                    // with counter 2 goes to 1, then to 0, and shows image 0.
                    case R.id.btnBackward:

                        try
                        {
                            // A counter equal to the list size, as after the last tick, first
                            // steps to the last index.
                            if (mediaCounter > 0)
                            {
                                mediaCounter--;
                            }

                            if (mediaCounter >= 0)
                            {
                                while (mediaCounter < mediaInfoList.size())
                                {
                                    if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image"))
                                    {
                                        break;
                                    } else
                                    {
                                        if (mediaCounter <= 0)
                                        {
                                            mediaCounter = 0;
                                            break;
                                        }
                                        mediaCounter--;
                                    }
                                }
                                // For a non-image index showImage loads nothing but still restarts
                                // the manual countdown.
                                showImage(mediaCounter);
                            }

                            if (getActivity() != null)
                            {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } catch (Exception e)
                        {
                            String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:onClick:btnBackward] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                        }
                        break;
                    // Steps forward one item with wraparound, then walks forward to the next
                    // "Image", wrapping to 0 at most once. Example: [Image, Video, Image] with
                    // counter 0 goes to 1, then 2, and shows image 2; from 2 it wraps to 0.
                    case R.id.btnForward:

                        try
                        {
                            // Stepping forward past the last entry wraps to the first entry.
                            if (mediaCounter < mediaInfoList.size())
                            {
                                // The counter already points one past the image on screen after an
                                // automatic tick, so the first forward tap from there moves two
                                // items on.
                                mediaCounter++;
                            }
                            if (mediaCounter >= mediaInfoList.size())
                            {
                                mediaCounter = 0;
                            }

                            if (mediaCounter >= 0 && mediaCounter < mediaInfoList.size())
                            {
                                while (mediaCounter < mediaInfoList.size())
                                {
                                    if (mediaInfoList.get(mediaCounter).getMediaType().equalsIgnoreCase("Image"))
                                    {
                                        break;
                                    } else
                                    {
                                        mediaCounter++;
                                        if (mediaCounter >= mediaInfoList.size())
                                        {
                                            // The walk stops at 0 after wrapping, even when item 0
                                            // is not an image, so the loop cannot spin on a
                                            // playlist without images.
                                            mediaCounter = 0;
                                            break;
                                        }
                                    }
                                }
                                showImage(mediaCounter);
                            }

                            if (getActivity() != null)
                            {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } catch (Exception e)
                        {
                            String exceptionString = "[Exception in HomeFragment:callbackResponseReceived:onClick:btnForward] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                        }
                        break;
                    // Fare summary: while the card screen is open, the tap only closes it through
                    // its close button. Otherwise it remembers whether a page was showing, swaps
                    // the display icons, marks the user's choice and shows the trip detail screen.
                    case R.id.ivFareSummary:
                        if (CardTypeFragment.isCardFragmentVisible)
                        {
                            ivMaxDisplay.setVisibility(View.GONE);
                            ivFareSummary.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).cardTypeFragment.ivClose.performClick();
                        } else
                        {
                            if (webView.getVisibility() == View.VISIBLE)
                            {
                                // Remembered so the next onResume keeps the page instead of
                                // restarting the playlist.
                                isWebPageShowing = true;
                            }

                            try
                            {
                                if (StaticDeclarations.PIMShowMediaFullScreen)
                                {
                                    ivMaxDisplay.setVisibility(View.VISIBLE);
                                } else
                                {
                                    ivMaxDisplay.setVisibility(View.GONE);
                                }
                                ivFareSummary.setVisibility(View.GONE);
                                // isAutoFullScreen false makes webViewInteraction re-show the max
                                // icon rather than the fare icon.
                                isAutoFullScreen = false;
                                isMaxMinClicked = true;
                                StaticDeclarations.IS_TRIP_DETAIL_FRAGMENT_VISIBLE = true;
                                if (getActivity() != null)
                                {
                                    ((MainActivity) getActivity()).showFragment(TripDetailFragment.TAG);
                                }
                            } catch (Exception e)
                            {
                                String exceptionString = "[Exception in HomeFragment:onClick:ivFareSummary] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                            }
                        }

                        if (getActivity() != null)
                        {
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                        break;
                    // Maximise: while the card screen is open, the tap only closes it. Otherwise
                    // it switches to the full-screen home display, offers the fare icon when the
                    // setting allows it, and marks the user's choice.
                    case R.id.ivMaxDisplay:
                        if (CardTypeFragment.isCardFragmentVisible)
                        {
                            ivMaxDisplay.setVisibility(View.GONE);
                            ivFareSummary.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).cardTypeFragment.ivClose.performClick();
                            // Leaves the switch directly, skipping the dialog hiding at the end of
                            // this case.
                            break;
                        } else
                        {
                            if (webView.getVisibility() == View.VISIBLE)
                            {
                                isWebPageShowing = true;
                            }

                            try
                            {
                                if (StaticDeclarations.PIMShowMediaFullScreen)
                                {
                                    ivMaxDisplay.setVisibility(View.GONE);
                                    ivFareSummary.setVisibility(View.VISIBLE);
                                } else
                                {
                                    ivMaxDisplay.setVisibility(View.GONE);
                                    ivFareSummary.setVisibility(View.GONE);
                                }
                                // isAutoFullScreen true makes webViewInteraction re-show the fare
                                // icon while a page holds the screen.
                                isAutoFullScreen = true;
                                isMaxMinClicked = true;
                                StaticDeclarations.IS_TRIP_DETAIL_FRAGMENT_VISIBLE = false;

                                if (getActivity() != null)
                                {
                                    ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                                }
                            } catch (Exception e)
                            {
                                String exceptionString = "[Exception in HomeFragment:onClick:ivMaxDisplay] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                            }
                        }

                        if (getActivity() != null)
                        {
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                        break;
                    // The toggle hides a visible strip. A hidden strip is opened through
                    // mediaBottomSlider, which also schedules its 5-second auto-hide.
                    case R.id.btnToggleSlider:

                        if (horizontalScrollView.getVisibility() == View.VISIBLE)
                        {
                            horizontalScrollView.setVisibility(View.GONE);
                            btnToggleSlider.setVisibility(View.VISIBLE);
                        } else
                        {
                            if (bottomMediaSliderList.size() > 0)
                            {
                                mediaBottomSlider();
                            }
                        }

                        if (getActivity() != null)
                        {
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                        break;
                }
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:onClick] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sets the visibility of the video view and speaker, the image view and the web view, and
     * hides the volume bar and manual arrows each time. It is posted to the UI thread, so callers
     * on Timer threads may use it, and the change has not happened yet when it returns.
     */
    private void showMedia(final int video, final int image, final int website)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ivSpeaker.setVisibility(video);
                        videoPlayer.setVisibility(video);
                        verticalSeekBarWrapper.setVisibility(View.GONE);
                        webView.setVisibility(website);

                        if (StaticDeclarations.AllowWebLinksBanner)
                        {
                            // The close button follows the web view only when web links are
                            // allowed. Otherwise it stays hidden.
                            iv_close_WebSite.setVisibility(website);
                        } else
                        {
                            iv_close_WebSite.setVisibility(View.GONE);
                        }

                        // Any media switch ends the visible part of manual browsing by hiding the
                        // arrows.
                        btnBackward.setVisibility(View.GONE);
                        btnForward.setVisibility(View.GONE);
                        imgSlider.setVisibility(image);
                    } catch (Exception e)
                    {
                        String exceptionString = "[Exception in HomeFragment:showMedia] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                        StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
                    }
                }
            });
        }
    }

    /**
     * Sets the mute icon, moves the bar to 0 and mutes the music stream, using ADJUST_MUTE on API
     * 23 and later and setStreamMute below that.
     */
    private void muteSpeaker()
    {
        if (getActivity() != null)
        {
            try
            {
                ivSpeaker.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_volume_off));
                // Once changeMediaVolume has set the listener, this change also reaches
                // onProgressChanged, which sets the stream volume to 0 and the mute flag.
                seekBarVolume.setProgress(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    StaticDeclarations.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                } else
                {
                    StaticDeclarations.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:muteSpeaker] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Shows the volume bar scaled to the music stream's volume steps and applies the stored mute
     * state. When not muted it syncs the bar to the current volume and unmutes. It ends by
     * attaching the bar listener and starting the hide countdown.
     */
    private void unMuteSpeaker()
    {
        if (getActivity() != null)
        {
            try
            {
                verticalSeekBarWrapper.setVisibility(View.VISIBLE);
                // The bar range equals the stream's step count. Example: a maximum of 15 makes
                // progress 0 to 15 map directly onto volume indexes.
                seekBarVolume.setMax(StaticDeclarations.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                if (StaticDeclarations.isMuteVolume)
                {
                    muteSpeaker();
                } else
                {
                    ivSpeaker.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_volume_up));
                    seekBarVolume.setProgress(StaticDeclarations.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        StaticDeclarations.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    } else
                    {
                        StaticDeclarations.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                }
                changeMediaVolume();
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:unMuteSpeaker] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * On the UI thread, restarts the 5-second countdown that hides the volume bar, then attaches
     * the listener that writes bar progress to the music stream.
     */
    private void changeMediaVolume()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Each call pushes the hide back, so the bar stays up 5 s after the most
                        // recent call.
                        if (hideSeekBarVolumeTimerTask != null)
                        {
                            hideSeekBarVolumeTimerTask.cancel();
                            hideSeekBarVolumeTimerTask = null;
                            hideSeekBarVolumeTimer.purge();
                        }

                        hideSeekBarVolumeTimerTask = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                if (getActivity() != null)
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            verticalSeekBarWrapper.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        };
                        hideSeekBarVolumeTimer.schedule(hideSeekBarVolumeTimerTask, 1000 * 5);

                        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                try
                                {
                                    // Writes the progress straight to the music stream with no
                                    // flags, so no system volume UI is shown.
                                    StaticDeclarations.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                                    seekBarVolume.setProgress(progress);
                                    // Any non-zero volume clears the mute flag, and 0 sets it, so
                                    // unMuteSpeaker restores the right state next time.
                                    if (progress > 0)
                                    {
                                        StaticDeclarations.isMuteVolume = false;
                                        ivSpeaker.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_volume_up));
                                    } else
                                    {
                                        StaticDeclarations.isMuteVolume = true;
                                        ivSpeaker.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_volume_off));
                                    }
                                } catch (Exception e)
                                {
                                    String exceptionString = "[Exception in HomeFragment:changeMediaVolume:onProgressChanged] \n[" + e.getLocalizedMessage() + "]";
                                    StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                                    StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                                // Shows the final level once the user releases the bar.
                                StaticFunctions.showToast("Media Volume onProgressChanged: " + seekBar.getProgress(), Toast.LENGTH_SHORT);
                            }

                        });
                    } catch (Exception e)
                    {
                        String exceptionString = "[Exception in HomeFragment:changeMediaVolume] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                    }
                }
            });
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Ends the current video and restarts the slider on the next item. It is called on completion,
     * error, the play-time limit, and a failed onPostExecute.
     */
    private void playNextMedia()
    {
        if (getActivity() != null)
        {
            try
            {
                stopVideo();
                isVideoPlaying = false;
                videoPlayTime = 0;
                // The video branch of the tick never advances the counter, so the advance past a
                // video happens here.
                mediaCounter++;
                // The restart queues a fresh tick 100 ms later, so the next item follows almost
                // immediately.
                startMediaSlider();
            } catch (Exception e)
            {
                String exceptionString = "[Exception in HomeFragment:playNextMedia] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
            }
        } else
        {
            StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
            StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * onPreExecute shows the progress notification, doInBackground downloads the video into the
     * external storage root under its media name unless the file exists, onProgressUpdate tracks
     * progress and the download flags, and onPostExecute plays the file when the trip and screen
     * allow.
     */
    private class DownloadAndPlayVideo extends AsyncTask<String, Integer, String>
    {
        Context context;

        DownloadAndPlayVideo(Context context)
        {
            this.context = context;
        }

        /**
         * Canonical paths resolve ".." and symbolic links before the prefix test. The added
         * separator keeps a sibling from matching. Example: base "/sdcard" with file
         * "/sdcard2/x.mp4" fails, because "/sdcard2/x.mp4" does not start with "/sdcard/".
         */
        private boolean isInsideDirectory(File dir, File file) throws IOException
        {
            String basePath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }

        /**
         * Cancels any previous notification, creates the manager and builder on first use, and
         * posts an ongoing notification at 0 of 100.
         */
        @Override
        protected void onPreExecute()
        {
            if (getActivity() != null)
            {
                try
                {
                    super.onPreExecute();
                    if (downloadingNotifyManager != null)
                    {
                        downloadingNotifyManager.cancel(notificationID);
                    }

                    if (downloadingNotifyManager == null)
                    {
                        downloadingNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    }

                    if (notifyBuild == null)
                    {
                        notifyBuild = new NotificationCompat.Builder(getActivity());
                    }

                    notifyBuild.setContentTitle("Download")
                            .setContentText("Downloading backseat video")
                            .setSmallIcon(R.mipmap.backseat_icon);
                    notifyBuild.setProgress(100, 0, false);
                    // Ongoing keeps the notification from being swiped away. It is removed by
                    // cancel in onStop or in doInBackground's existing-file branch.
                    notifyBuild.setOngoing(true);
                    downloadingNotifyManager.notify(notificationID, notifyBuild.build());
                } catch (Exception e)
                {
                    String exceptionString = "[Exception in DownloadFile:onPreExecute] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                    StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
                }
            } else
            {
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
                StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
            }
        }

        /**
         * Resolves a local file name from the playlist entry whose link equals the URL, then
         * streams the URL into that file in 1024-byte blocks. An existing file is not fetched
         * again. Any exception clears the downloading flag and is logged.
         */
        @Override
        protected String doInBackground(String... args)
        {
            if (getActivity() != null)
            {
                try
                {
                    File dir = Environment.getExternalStorageDirectory();
                    String file_extension;

                    // The extension is taken from the last dot of the URL. Example:
                    // ".../clip.webm" gives ".webm".
                    if (!args[0].endsWith(".mp4"))
                    {
                        String url = args[0];
                        file_extension = url.substring(url.lastIndexOf("."));
                    } else
                    {
                        file_extension = ".mp4";
                    }

                    // When no playlist entry has this link, the file is named by its extension
                    // alone, for example ".mp4".
                    String fileName = file_extension;
                    for (int i = 0; i < mediaInfoList.size(); i++)
                    {
                        if (mediaInfoList.get(i).getLink().equals(args[0]))
                        {
                            fileName = mediaInfoList.get(i).getMediaName();
                            // Example: name "promo" becomes "promo.mp4", and "promo.mp4" is kept
                            // as it is. deleteUnnessaryMedia builds the same names.
                            fileName = fileName.endsWith(".mp4") ? fileName : fileName + file_extension;
                            break;
                        }
                    }
                    File targetFile = new File(dir, fileName);
                    // A media name that resolves outside the storage root, for example one
                    // containing "../", is refused before any file is written.
                    if (!isInsideDirectory(dir, targetFile))
                    {
                        throw new IOException("Invalid media file name: " + fileName);
                    }
                    videoFile = targetFile;

                    // An existing file is not downloaded again. Its completeness is checked in the
                    // else branch below.
                    if (!videoFile.exists())
                    {
                        URL url = new URL(args[0]);
                        // If the file doesn't already exist
                        HttpURLConnection c = (HttpURLConnection) url.openConnection();
                        c.setRequestProperty("connection", "close");
                        c.connect();
                        // getContentLength returns -1 when the server sends no length, and the
                        // progress code below handles that case.
                        int fileLength = c.getContentLength();
                        Log.d("DownloadFilesTask", "Length of file: " + fileLength / 1000 + "Kbytes");

                        // The bytes come from a second connection opened by url.openStream, while
                        // c only supplies the length.
                        InputStream input = new BufferedInputStream(url.openStream());
                        OutputStream output = new FileOutputStream(videoFile);
                        byte data[] = new byte[1024];

                        long total = 0;
                        int count;
                        int percent_complete = -1;
                        while ((count = input.read(data)) != -1)
                        {
                            total += count;
                            // The progress percent is recomputed for every 1024-byte block. For
                            // example, 512000 bytes read of 1024000 gives 50. Progress is
                            // published only when the whole percent changes, so there are at most
                            // about 101 notification updates. The math is done in long, so total *
                            // 100 cannot overflow for large files. Without a content length the
                            // progress stays at 0 until the stream ends, and then 100 is published.
                            int tempProgress = fileLength > 0 ? (int) ((total * 100) / fileLength) : 0;
                            if (percent_complete != tempProgress)
                            {
                                // The flag is raised on the first published progress, which also
                                // keeps the slider from starting another download.
                                StaticDeclarations.IS_VIDEO_DOWNLOADING = true;
                                publishProgress(tempProgress);
                                percent_complete = tempProgress;
                            }
                            output.write(data, 0, count);
                        }
                        if (fileLength <= 0)
                        {
                            publishProgress(100);
                        }
                        input.close();
                        output.flush();
                        output.close();
                        c.disconnect();
                    } else
                    {
                        // Existing file while the last download was marked incomplete: the partial
                        // file is deleted and nothing is fetched now. The retry in onPostExecute
                        // starts a new task, which downloads from scratch.
                        if (!AppSharedPreferences.isCompleteVideoDownloaded(getActivity()))
                        {
                            videoFile.delete();
                        }

                        new DownloadAndPlayVideo(getActivity()).cancel(true);
                        if (downloadingNotifyManager != null)
                        {
                            downloadingNotifyManager.cancel(notificationID);
                        }
                    }
                } catch (Exception e)
                {
                    // Clearing the flag lets the slider or onPostExecute try a download again.
                    StaticDeclarations.IS_VIDEO_DOWNLOADING = false;
                    String exceptionString = "[Exception in doInBackground:" + Thread.currentThread().getStackTrace()[0].getFileName() + ":" + Thread.currentThread().getStackTrace()[0].getMethodName() + "]\n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                }
            } else
            {
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
                StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
            }
            return null;
        }

        /**
         * Runs on the UI thread. It updates the notification's bar, and at 100 marks the download
         * complete in preferences and replaces the bar with completion text; below 100 it marks
         * the download incomplete.
         */
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            if (getActivity() != null)
            {
                try
                {
                    if (progress.length > 0)
                    {
                        if (downloadingNotifyManager == null)
                        {
                            downloadingNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        }

                        if (notifyBuild == null)
                        {
                            notifyBuild = new NotificationCompat.Builder(getActivity());
                        }

                        notifyBuild.setProgress(100, progress[0], false);
                        downloadingNotifyManager.notify(notificationID, notifyBuild.build());
                        if (progress[0] == 100)
                        {
                            StaticDeclarations.IS_VIDEO_DOWNLOADING = false;
                            AppSharedPreferences.setVideoDownloadingProgress(getActivity(), true);

                            notifyBuild.setContentText(getString(R.string.video_download_completed));
                            // setProgress(0, 0, false) removes the progress bar from the
                            // notification.
                            notifyBuild.setProgress(0, 0, false);
                            downloadingNotifyManager.notify(notificationID, notifyBuild.build());
                        } else
                        {
                            StaticDeclarations.IS_VIDEO_DOWNLOADING = true;
                            // An incomplete mark makes a later task delete the partial file
                            // instead of playing it.
                            AppSharedPreferences.setVideoDownloadingProgress(getActivity(), false);
                        }
                    }
                } catch (Exception e)
                {
                    String exceptionString = "[Exception in DownloadFile:onProgressUpdate] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                    StaticFunctions.showToast(exceptionString, Toast.LENGTH_LONG);
                }
            } else
            {
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
                StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
            }
        }

        /**
         * Runs on the UI thread. It first retries an incomplete download. It then plays the file
         * only when no receipt or signature screen exists, the seat-belt image is hidden, the trip
         * is PICKEDUP and the file exists.
         */
        @Override
        protected void onPostExecute(String result)
        {
            if (getActivity() != null)
            {
                try
                {
                    super.onPostExecute(result);

                    // Example: a download fails midway, so the downloading flag is false and the
                    // mark is incomplete. A new task starts; it finds the partial file, deletes it
                    // and returns. Its own onPostExecute starts another task, which downloads
                    // anew.
                    if (!videoLink.isEmpty() && !AppSharedPreferences.isCompleteVideoDownloaded(getActivity()))
                    {
                        if (!StaticDeclarations.IS_VIDEO_DOWNLOADING && StaticFunctions.isNetworkConnected(getActivity()))
                        {
                            new DownloadAndPlayVideo(getActivity()).execute(videoLink);
                        }
                    }

                    // Those static activity references are null only while neither screen is in
                    // use.
                    if (ReceiptActivity.receiptActivity == null && CaptureSignature.captureSignatureActivity == null)
                    {
                        if (((MainActivity) getActivity()).fastenSeatBeltImg.getVisibility() == View.GONE)
                        {
                            if (((MainActivity) getActivity()).tripState.equalsIgnoreCase("PICKEDUP"))
                            {
                                if (videoFile != null && videoFile.exists())
                                {
                                    videoPlayer.setVideoPath(videoFile.getPath());
                                    videoPlayer.requestFocus();
                                    // While the home screen is inactive the path is set but
                                    // playback does not start; the listeners below are still
                                    // attached.
                                    if (isHomeScreenActive)
                                    {
                                        showMedia(View.VISIBLE, View.GONE, View.GONE);
                                        unMuteSpeaker();
                                        // Resumes from the position saved when a web page
                                        // interrupted this video.
                                        if (videoCurrentPosition > 0)
                                        {
                                            videoPlayer.seekTo(videoCurrentPosition);
                                        }

                                        videoPlayer.start();
                                        videoCurrentPosition = 0;
                                        isVideoPlaying = true;

                                        // Example: videoPlayTime 20 schedules playNextMedia 20000
                                        // ms later, even when the video is longer. With 0 only
                                        // completion or error advances.
                                        if (videoPlayTime != 0)
                                        {
                                            if (videoPlayTimerTask != null)
                                            {
                                                videoPlayTimerTask.cancel();
                                                videoPlayTimerTask = null;
                                                videoPlayTimer.purge();
                                            }

                                            videoPlayTimerTask = new TimerTask()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    try
                                                    {
                                                        getActivity().runOnUiThread(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                playNextMedia();
                                                            }
                                                        });
                                                    } catch (Exception e)
                                                    {
                                                        String exceptionString = "[Exception in HomeFragment:DownloadAndPlayVideo:onPostExecute] \n[" + e.getLocalizedMessage() + "]";
                                                        StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                                                        playNextMedia();
                                                    }
                                                }
                                            };

                                            videoPlayTimer.schedule(videoPlayTimerTask, (videoPlayTime) * 1000);
                                        }
                                    }

                                    // On preparation, looping is turned off so completion fires,
                                    // playback starts, and a stat is sent for the entry at
                                    // mediaCounter, which is still the video's own index because
                                    // the video branch did not advance it.
                                    videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                                    {
                                        @Override
                                        public void onPrepared(MediaPlayer mp)
                                        {
                                            try
                                            {
                                                mp.setLooping(false);
                                                mp.start();
                                                if (!videoLink.isEmpty())
                                                {
                                                    mediaType = "Video";
                                                    if (mediaCounter < mediaInfoList.size())
                                                    {
                                                        sendMediaStats(mediaInfoList.get(mediaCounter).getId());
                                                    }
                                                }
                                            } catch (Exception e)
                                            {
                                                String exceptionString = "[Exception in HomeFragment:DownloadAndPlayVideo:onPostExecute:onPrepared] \n[" + e.getLocalizedMessage() + "]";
                                                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                                            }
                                        }
                                    });

                                    // A finished video moves on to the next item at once.
                                    videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                                    {
                                        @Override
                                        public void onCompletion(MediaPlayer mp)
                                        {
                                            playNextMedia();
                                        }
                                    });

                                    // Returning true marks the error as handled, so VideoView
                                    // shows no error dialog and the completion listener is not
                                    // called too, which would advance the playlist twice.
                                    videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                                    {
                                        @Override
                                        public boolean onError(MediaPlayer player, int what, int extra)
                                        {
                                            Log.e("Video Player error", "Cannot Play Video");
                                            playNextMedia();
                                            return true;
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e)
                {
                    String exceptionString = "[Exception in HomeFragment:DownloadAndPlayVideo:onPostExecute] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), exceptionString + "\n");
                    // Any failure while setting up playback skips to the next item instead of
                    // leaving the slider stuck on this video.
                    playNextMedia();
                }
            } else
            {
                StaticFunctions.WriteinLogFile(HomeFragment.class.getSimpleName(), "Orphan Fragment\n");
                StaticFunctions.showToast(HomeFragment.class.getSimpleName() + " Orphan Fragment", Toast.LENGTH_LONG);
            }
        }
    }
}
