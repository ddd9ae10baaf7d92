/*
 * Renders a list of chat messages as rows, inflating each row once and reusing it through a
 * ViewHolder kept in the view's tag. The first "http:" link found in a message decides the row's
 * content: an image link is loaded through ImageLoader and opens a zoom screen when tapped, and an
 * audio link shows a player that streams through one MediaPlayer shared by every row. Any other
 * message is shown as text, with bracketed segments replaced by spaces. The sender decides the
 * bubble background, side, margins and colors. audioDuration carries a duration from the link
 * parsing to the player row within a single getView call.
 */
package si.peltatra.feelink.lib.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.peltatra.feelink.ImageZoomChatActivity;
import si.peltatra.feelink.R;
import si.peltatra.feelink.controls.other.PorterShapeImageView;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;

public class ChatAdapter extends BaseAdapter {
	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	/**
	 * The adapter keeps this list by reference, so swapItems replaces it and getCount, getItem and
	 * getView all read it.
	 */
	private ArrayList<ChatMessage> mMessages;
	private ImageLoader imageLoader;
    private Pattern p4split;
    private Pattern regex;
    private Pattern regexReplace;
    private String msgPart1;
    private String msgPart2;    
    /**
     * There is one player per adapter, so starting another audio row releases the player from the
     * previous one.
     */
    private MediaPlayer mPlayer;
    /**
     * This is set while the link is parsed and reset to 0 once an audio row has shown it.
     */
    private float audioDuration;
    private String fileLink;
    private static class ViewHolder {        
    	LinearLayout linPlayer;
        TextView message;
        TextView date;
        TextView duration;
        Button btnSpace;
        ImageButton playerBtn;  
        ImageView imgVoice;
        ProgressBar progress;
        ProgressBar prepareProgress;
        RelativeLayout imgContainer;
        PorterShapeImageView image;        
        LinearLayout linInner;
        LinearLayout layChatMessageContainer;
    }
    
    private final String regexString = "http:[^\\[]+";
    private final String regexReplaceString = "\\[[^\\]]+\\][^\\]]+\\]";
 
	
	public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
		super();
		this.mContext = context;
		this.mMessages = messages;	
		imageLoader = ImageLoader.getInstance();
		regex = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		regexReplace = Pattern.compile(regexReplaceString, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}
	
	/**
	 * Replaces the whole list and redraws every row.
	 */
	public void swapItems(ArrayList<ChatMessage> items) {
        this.mMessages = items;
        Log.d(TAG, "ITEMS CNT: "+ items.size());
        notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		return mMessages.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is just the row position, so it is not stable when the list changes.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final ChatMessage message = (ChatMessage) getItem(position);
		// A recycled row is reused as it is, so every branch below must set the visibility of each
		// part again.
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.message_row, parent, false);
			
            holder.message = (TextView) convertView
                    .findViewById(R.id.chatMessageText);    
            holder.message.setTypeface(Settings.GetAppTypeface("light")); 
            
            holder.linInner = (LinearLayout) convertView
                    .findViewById(R.id.linInner);
           
            holder.linPlayer = (LinearLayout) convertView
                    .findViewById(R.id.linearPlayer);
           
            holder.date = (TextView) convertView
                    .findViewById(R.id.chatDateText);
            holder.date.setTypeface(Settings.GetAppTypeface("light"));
            
            holder.duration = (TextView) convertView
                    .findViewById(R.id.audioDuration);            
            
            holder.playerBtn = (ImageButton) convertView
                    .findViewById(R.id.playerBtn);
            
            holder.image = (PorterShapeImageView) convertView                    
            		.findViewById(R.id.chatImage);     
            
            holder.imgVoice = (ImageView) convertView                    
            		.findViewById(R.id.imgVoice);  
            
            holder.progress = (ProgressBar) convertView
                    .findViewById(R.id.pbImage);
            
            holder.prepareProgress = (ProgressBar) convertView
                    .findViewById(R.id.prepareProgress);
            
            holder.imgContainer = (RelativeLayout) convertView                    
            		.findViewById(R.id.rltImg);  
           
            convertView.setTag(holder);
       
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		 
		// The flag is cleared before the animation runs, so scrolling back to the row does not
		// slide it in again.
		if(message.isNew()) {
			message.set_isNew(false);
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_bottom);
	       	convertView.startAnimation(animation);
		}
		
		String time = Helper.GetChatDateString(message.get_time());
		String msg = message.getMessage();	
		Log.d(TAG, "Msg: "+ msg);		
		Matcher m = regex.matcher(msg);		
		if(m.find() == true) {			
			// Line breaks are removed because the regex can match across lines up to the first
			// "[".
			String firstResult = m.toMatchResult().group().replace("\r", "").replace("\n", "");
			
			// Audio links may carry their duration after a "|"
			if(firstResult.contains("|")) {				
				String[] resultSplit = firstResult.split("\\|");
				if(resultSplit.length > 1) {
					try {
						audioDuration = Float.parseFloat(resultSplit[1].trim());
					} catch (NumberFormatException e) {
						audioDuration = 0;
					}
				}
				firstResult = resultSplit[0];
			}			
			final String result = firstResult;
			
			Log.d(TAG, "Matcher result: " + result);			
			final ViewHolder fHolder = holder;
			
			if(result != null && !result.equalsIgnoreCase("")) {
				Log.d(TAG, "Link is NOT null");					
				holder.message.setVisibility(LinearLayout.GONE);
				// Image detection is by extension: only ".jpg" and ".png" in all-lowercase or
				// all-uppercase count, so ".Jpg" falls through to the later branches.
				if(result.endsWith(".jpg") || result.endsWith(".png") || result.endsWith(".JPG") || result.endsWith(".PNG")) {					
					Log.d(TAG, "Link is image file");
					holder.linPlayer.setVisibility(LinearLayout.GONE);
					holder.linInner.setVisibility(LinearLayout.GONE);
					holder.imgContainer.setVisibility(RelativeLayout.VISIBLE);		
					
					// The spinner is shown when loading starts and hidden only on success. The
					// click handler is attached once the image is loaded and passes the image URI
					// to the zoom screen as the "bitmap" extra.
					imageLoader.displayImage(result, holder.image, new ImageLoadingListener() { 	
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							fHolder.progress.setVisibility(ProgressBar.VISIBLE);
						}					
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {				
							return;
						}
						
						@Override
						public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {	
							fHolder.image.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Log.d(TAG, "IMAGE CLICKED");
									Intent i = new Intent(mContext, ImageZoomChatActivity.class);
									i.putExtra("bitmap", imageUri);
									mContext.startActivity(i);
								}
							}); 
							fHolder.progress.setVisibility(ProgressBar.GONE);
							Log.d(TAG, "Img loaded");
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							return;
						}					
					});	
				} else if(result.endsWith(".mp4") || result.endsWith(".mp3") || result.endsWith(".wav") || result.endsWith(".aac")) {
					Log.d(TAG, "Link is audio file");	
					
					holder.linInner.setVisibility(LinearLayout.VISIBLE);
					holder.imgContainer.setVisibility(RelativeLayout.GONE);
					holder.linPlayer.setVisibility(LinearLayout.VISIBLE);					
					
					if(audioDuration > 0) {
						// The duration is formatted in the default locale. For example, 3.5 shows
						// as "3.5 s", or "3,5 s" in a locale that uses a decimal comma.
						holder.duration.setText(String.format("%.1f s", audioDuration));
						holder.duration.setVisibility(TextView.VISIBLE);
						// Clearing it here stops the next audio row from showing this row's
						// duration.
						audioDuration = 0;
					} else {
						holder.duration.setVisibility(TextView.GONE);
					}
					
					holder.linPlayer.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {			
							
							// A tap while the shared player is playing stops it, whichever row
							// started it.
							if(mPlayer != null && mPlayer.isPlaying()) {
								mPlayer.stop();
							} else {
								if (Helper.IsNetworkAvailable(mContext.getSystemService(Context.CONNECTIVITY_SERVICE))) { 
									try {
										// The previous player is released so that only one
										// MediaPlayer holds resources at a time.
										if (mPlayer != null) mPlayer.release();
										mPlayer = new MediaPlayer();
										mPlayer.setOnErrorListener(new OnErrorListener() {
								        public boolean onError(MediaPlayer mp, int what, int extra) {
								        	Helper.createSnackbar(mContext, mContext.getString(R.string.club_request_error), Snackbar.LENGTH_LONG).show();	
								        	Log.e(TAG, "Error: "+ what + " Extra: "+ extra);
								        	fHolder.prepareProgress.setVisibility(ProgressBar.GONE);
								        	fHolder.playerBtn.setVisibility(ImageView.VISIBLE);
								        	// Returning true marks the error as handled, so
								        	// MediaPlayer does not go on to call the completion
								        	// listener.
								        	return true;
								        }
										});
										
										mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);								
										mPlayer.setDataSource(result);
										// Preparation runs asynchronously, so the play button is
										// swapped for a spinner until onPrepared or onError
										// restores it.
										mPlayer.prepareAsync();
										
										fHolder.playerBtn.setVisibility(ImageView.GONE);
										fHolder.prepareProgress.setVisibility(ProgressBar.VISIBLE);										
										
								        mPlayer.setOnPreparedListener(new OnPreparedListener() {		                                
									        @Override
									        public void onPrepared(MediaPlayer mp) {
									        	// The icon's color follows the bubble: white on the
									        	// sender's own messages and black on the others.
									        	fHolder.playerBtn.setImageResource((message.isMine() ? R.drawable.ic_stop_white : R.drawable.ic_stop_black));
									        	fHolder.playerBtn.setVisibility(ImageView.VISIBLE);
									        	fHolder.prepareProgress.setVisibility(ProgressBar.GONE);										        
								                mp.start();
									        }				                                
								        });
								        
								        mPlayer.setOnCompletionListener(new OnCompletionListener() {
							                @Override
							                public void onCompletion(MediaPlayer mp) {
							                	fHolder.playerBtn.setImageResource((message.isMine() ? R.drawable.ic_play_white : R.drawable.ic_play_black));
							                }
							            });
								        							        
									} catch (IOException e) { e.printStackTrace();} 
								} else {
									Helper.AlertNoConnection(mContext).show();
								}		
							}														
						}				
					});
				} else {
					// Every result starts with "http:", so it is at least five characters long and
					// this substring cannot go out of range.
					Log.d(TAG, "Link end: " + result.substring(result.length() - 5, result.length()));
					// Any other link is shown as the text it is
					holder.linInner.setVisibility(LinearLayout.VISIBLE);
					holder.message.setVisibility(TextView.VISIBLE);
					holder.linPlayer.setVisibility(LinearLayout.GONE);
					holder.imgContainer.setVisibility(RelativeLayout.GONE);
				}	
			} else {
				holder.linInner.setVisibility(LinearLayout.VISIBLE);
				holder.message.setVisibility(TextView.VISIBLE);
				holder.linPlayer.setVisibility(LinearLayout.GONE);
				holder.imgContainer.setVisibility(RelativeLayout.GONE);
				Log.d(TAG, "Link is NULL");					
			}		
		} else {	
	    	holder.message.setVisibility(TextView.VISIBLE); 
	    	holder.linInner.setVisibility(LinearLayout.VISIBLE);
	    	holder.linPlayer.setVisibility(LinearLayout.GONE);
	    	holder.imgContainer.setVisibility(RelativeLayout.GONE);
			Log.d(TAG, "Matcher didn't find anything");			
		}
		
		m = regexReplace.matcher(msg);
		while(m.find()) {
			msg = msg.replace(m.group(), " ");
		}		
		Log.d(TAG,"msg after replace: "+ msg);
		
		// The time is parsed as HTML, and the span halves the text size over its last
		// time.length() characters.
		SpannableString span = new SpannableString(Html
                .fromHtml(time));
		span.setSpan(new RelativeSizeSpan((float) 0.5), span.length()
                - time.length(), span.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		holder.message.setText(msg); 
		holder.date.setText(span);				
		LayoutParams lp = (LayoutParams) holder.linInner.getLayoutParams();			
	
		// Status rows get no bubble and gray text. Their changed margins are made on the existing
		// params object and are not passed back through setLayoutParams.
		if (message.isStatusMessage()) {	
			holder.linInner.setBackgroundDrawable(null);
			lp.gravity = Gravity.LEFT;
			lp.setMargins(150, 0, 15, 30);
			holder.message.setTextColor(Color.GRAY);
        } else {
        	if (message.isMine()) {
        		holder.linInner.setBackgroundResource(R.drawable.chat_other_m);
        		lp.gravity = Gravity.RIGHT;
        		// Only the first row gets a top margin of 30; setMargins takes pixels, so the gaps
        		// vary with screen density.
        		if(position == 0) {
    				lp.setMargins(150, 30, 15, 30); 
    			} else {
    				lp.setMargins(150, 0, 15, 30); 
    			}
        		holder.message.setTextColor(Color.WHITE);
        		holder.duration.setTextColor(Color.WHITE);
        		holder.imgVoice.setImageResource(R.drawable.ic_mic_white);	
        		holder.imgVoice.setColorFilter(Color.WHITE);
        		holder.playerBtn.setImageResource(R.drawable.ic_play_white);
        		// The image is masked with the same drawable as the bubble background, so pictures
        		// take the bubble's shape.
        		holder.image.setShape(mContext.getResources().getDrawable(R.drawable.chat_other_m));
            } else {	
            	holder.linInner.setBackgroundResource(R.drawable.chat_mine);
            	lp.gravity = Gravity.LEFT;
            	if(position == 0) {
            		lp.setMargins(15, 30, 150, 30); 
    			} else {
    				lp.setMargins(15, 0, 150, 30); 
    			}
            	holder.message.setTextColor(Color.BLACK);
            	holder.duration.setTextColor(Color.BLACK);
            	holder.imgVoice.setImageResource(R.drawable.ic_mic_white);
            	holder.imgVoice.setColorFilter(Color.BLACK);
            	holder.playerBtn.setImageResource(R.drawable.ic_play_black);
            	holder.image.setShape(mContext.getResources().getDrawable(R.drawable.chat_mine));
            }                        
        	holder.linInner.setLayoutParams(lp);   
        	// The same params object is given to both the bubble and the image container, so both
        	// get the same gravity and margins.
        	holder.imgContainer.setLayoutParams(lp);  
        }  
		
		return convertView;
	}
}
