/*
 * Provides a screen for creating or editing a focus mode, meaning a named and coloured work/rest
 * cycle, and stores it as a JSON object in the "focusModes" array through Storage. Form state
 * lives in static fields. Text watchers, a time-setting popup and a colour picker write to those
 * fields, and onResume fills them from storage when the intent carries "haveData". When the finish
 * card is pressed, the fields become a record: it either replaces the entry with the same
 * createddate or is appended. The application then reloads its focus modes, the fields are reset,
 * and animateTransition(false) slides the card out before MainActivity opens.
 */
package zenvafen.doing;

import razerdp.basepopup.QuickPopupBuilder;
import razerdp.basepopup.QuickPopupConfig;
import razerdp.widget.QuickPopup;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.xw.repo.BubbleSeekBar;

import java.util.Date;

import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;

/**
 * Implements ColorPickerDialogListener so that the preset dialog opened from the colour card
 * reports its choice back through onColorSelected.
 */
public class AddFocusModeActivity extends AppCompatActivity implements ColorPickerDialogListener {

	/**
	 * Set true while the card animation runs and cleared when it ends; a long press on the
	 * background only starts an exit when this is false.
	 */
	private boolean isAnimating = false;
	/**
	 * These form values are static, so they are shared by every instance of the activity and
	 * outlive it within the process; resetFields puts them back to these same defaults.
	 */
	public static String name = "";
	public static String info = "";
	public static String color = "#FF9800";
	public static int mode = 0;
	public static int workDuration = 30;
	public static int restDuration = 20;
	public static int repeatCount = 2;
	public static int id = -1;
	public static int position = -1;
	public static boolean isStartPending = false;
	/**
	 * The createddate of the record being edited; in edit mode it is the key used to find which
	 * stored entry to replace.
	 */
	private String createdDate = "";
	/**
	 * Chooses between replacing an existing entry and appending a new one when the finish card is
	 * pressed; onResume sets it from the "haveData" extra.
	 */
	private boolean isEditing = false;
	
	/**
	 * Drives the entry (enter true) or exit (enter false) motion; only the card animation and the
	 * background fade are started here.
	 */
	private void animateTransition(final boolean enter){
			AnimationSet animationSet = new AnimationSet(true);
			// Moves vertically by one own height: from -1 to 0 when entering, or from 0 to -1 when
			// leaving.
			TranslateAnimation backgroundAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF , enter == true? -1.0f:0.0f, Animation.RELATIVE_TO_SELF , enter == true? 0.0f:-1.0f);
			backgroundAnim.setDuration(500);
			backgroundAnim.setFillAfter(true);
			backgroundAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			backgroundAnim.setAnimationListener(new Animation.AnimationListener(){
					public void onAnimationEnd(Animation animation){
					}
					public void onAnimationRepeat(Animation animation){
					}
					public void onAnimationStart(Animation animation){
					}
			});
			AlphaAnimation alphaAnimation = new AlphaAnimation(enter == true? 0.0f:1.0f, enter == true? 1.0f:0.0f);
			alphaAnimation.setDuration(300);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			animationSet.addAnimation(alphaAnimation);
			animationSet.addAnimation(backgroundAnim);
			// Slides the main card horizontally by its own width, in from the right on enter and
			// out to the right on exit, over 600 ms; fillAfter keeps it at its end position.
			TranslateAnimation cardAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,enter == true? 1.0f:0.0f, Animation.RELATIVE_TO_SELF,enter == true? 0.0f:1.0f, Animation.RELATIVE_TO_SELF , 0.0f, Animation.RELATIVE_TO_SELF , 0.0f);
			cardAnim.setDuration(600);
			cardAnim.setFillAfter(true);
			cardAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			cardAnim.setAnimationListener(new Animation.AnimationListener(){
					// Only the exit run leaves the screen: it opens MainActivity with no
					// transition once the card is off-screen, and both runs then release the
					// isAnimating guard.
					public void onAnimationEnd(Animation animation){
							if(enter == false){
									startActivity(new Intent(AddFocusModeActivity.this,zenvafen.doing.activities.home.MainActivity.class));
									overridePendingTransition(0, 0);
							}
							isAnimating = false;
					}
					public void onAnimationRepeat(Animation animation){
					}
					public void onAnimationStart(Animation animation){
							isAnimating = true;
					}
			});
			ValueAnimator bgAnim = new ValueAnimator();
			// Fades the background layout's alpha between 0 and 0.6 over 500 ms, so on exit it has
			// cleared before the 600 ms card slide ends.
			bgAnim.setFloatValues(enter == true? 0.0f:0.6f, enter == true? 0.6f:0.0f);
			bgAnim.setDuration(500);
			bgAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
					public void onAnimationUpdate(ValueAnimator animation){
							findViewById(R.id.backgroundLayout).setAlpha((float)animation.getAnimatedValue());
					}
			});
			findViewById(R.id.maincard).startAnimation(cardAnim);
			bgAnim.start();
	}
	/**
	 * Wires every input on the form to the static fields; onCreate calls it once after the layout
	 * is set.
	 */
	private void bindListeners(){
			((EditText)findViewById(R.id.name)).addTextChangedListener(new TextWatcher(){
							public void afterTextChanged(Editable s){
							}
							public void onTextChanged(CharSequence s,int start,int before,int count){
									// Copies the text on each change, so name always matches the
									// field and the finish check reads it directly.
									name = s.toString();
							}
							public void beforeTextChanged(CharSequence s,int start,int count,int after){
									
							}
					});
			((EditText)findViewById(R.id.info)).addTextChangedListener(new TextWatcher(){
							public void afterTextChanged(Editable s){
							}
							public void onTextChanged(CharSequence s,int start,int before,int count){
									info = s.toString();
							}
							public void beforeTextChanged(CharSequence s,int start,int count,int after){
									
							}
					});
			// Opens a popup anchored to the time row, with two sliders for work and rest minutes
			// and one for the repeat count, each starting at the current field value.
			findViewById(R.id.timeSet_ll).setOnClickListener(new View.OnClickListener(){
							public void onClick(View v){
									QuickPopupBuilder.with(AddFocusModeActivity.this)
						                .contentView(R.layout.item_add_focusmode_timeset)
						                .config(new QuickPopupConfig().dismissOnOutSideTouch(true))
						                .setOnConfigApplyListener(new QuickPopupBuilder.OnConfigApplyListener(){
												public void onConfigApply(final QuickPopup popup, QuickPopupConfig options){
														((BubbleSeekBar)popup.findViewById(R.id.workduration)).setProgress(workDuration);
														((TextView)popup.findViewById(R.id.workdurationtextview)).setText(workDuration+" 分钟");
														((BubbleSeekBar)popup.findViewById(R.id.workduration)).setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener(){
																		// Runs when the finger lifts. A value that is not a
																		// multiple of 5 is moved to the nearest multiple: 7
																		// checks 8 and 6, then 9 and 5, and lands on 5,
																		// while 8 lands on 10. The upward step is tried
																		// first at each distance, but no tie occurs because
																		// 5 is odd.
																		public void getProgressOnActionUp(BubbleSeekBar seekBar, int progress, float progressFloat){
																				int i = 1;
																				if(progress % 5 == 0){
																						workDuration = progress;
																						((TextView)popup.findViewById(R.id.workdurationtextview)).setText(progress+getResources().getString(R.string.minute));
																				}
																				else{  
																						// Snap to the nearest multiple of 5
																						for(i = 1;i<=4;i++){
																								if((progress+i) % 5 == 0){
																										seekBar.setProgress(progress+i);
																										workDuration = seekBar.getProgress();
																										((TextView)popup.findViewById(R.id.workdurationtextview)).setText(seekBar.getProgress()+getResources().getString(R.string.minute));
																										break;
																								}
																								else if((progress-i) % 5 == 0){
																										seekBar.setProgress(progress-i);
																										workDuration = seekBar.getProgress();
																										((TextView)popup.findViewById(R.id.workdurationtextview)).setText(seekBar.getProgress()+getResources().getString(R.string.minute));
																										break;
																								}
																						}
																				}
																				// Keeps the summary labels on the main card in step
																				// with the new value.
																				refreshDurationLabels();
																		}
																		public void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser){
																		}
																		public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser){
																		}
																});
														((BubbleSeekBar)popup.findViewById(R.id.restduration)).setProgress(restDuration);
														((TextView)popup.findViewById(R.id.restdurationtextview)).setText(restDuration+" 分钟");
														((BubbleSeekBar)popup.findViewById(R.id.restduration)).setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener(){
																		// Snaps rest minutes to a multiple of 5 in the same
																		// way as the work slider, so 13 becomes 15 and 12
																		// becomes 10.
																		public void getProgressOnActionUp(BubbleSeekBar seekBar, int progress, float progressFloat){
																				int i = 1;
																				if(progress % 5 == 0){
																						restDuration = progress;
																						((TextView)popup.findViewById(R.id.restdurationtextview)).setText(progress+getResources().getString(R.string.minute));
																				}
																				else{  
																						// Snap to the nearest multiple of 5
																						for(i = 1;i<=4;i++){
																								if((progress+i) % 5 == 0){
																										seekBar.setProgress(progress+i);
																										restDuration = seekBar.getProgress();
																										((TextView)popup.findViewById(R.id.restdurationtextview)).setText(seekBar.getProgress()+getResources().getString(R.string.minute));
																										break;
																								}
																								else if((progress-i) % 5 == 0){
																										seekBar.setProgress(progress-i);
																										restDuration = seekBar.getProgress();
																										((TextView)popup.findViewById(R.id.restdurationtextview)).setText(seekBar.getProgress()+getResources().getString(R.string.minute));
																										break;
																								}
																						}
																				}
																				refreshDurationLabels();
																		}
																		public void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser){
																		}
																		public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser){
																		}
																});
														((BubbleSeekBar)popup.findViewById(R.id.repeat)).setProgress(repeatCount);
														((TextView)popup.findViewById(R.id.repeattextview)).setText(repeatCount+" 次");
														((BubbleSeekBar)popup.findViewById(R.id.repeat)).setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener(){
																		// Unlike the duration sliders, the repeat count
																		// updates on every progress change and is not
																		// snapped.
																		public void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser){
																				repeatCount = progress;
																				((TextView)popup.findViewById(R.id.repeattextview)).setText(progress+" 次");
																				refreshDurationLabels();
																		}
																		public void getProgressOnActionUp(BubbleSeekBar seekBar, int progress, float progressFloat){
																		}
																		public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser){
																		}
																});
												}
										}).show(findViewById(R.id.timeSet_ll));
							}
					});
			findViewById(R.id.colorcard).setOnClickListener(new View.OnClickListener(){
							public void onClick(View v){
									// Opens with orange preselected, not the current colour; the
									// result comes back through onColorSelected.
									ColorPickerDialog.newBuilder()
										.setColor(getResources().getColor(R.color.orange))
										.setDialogType(ColorPickerDialog.TYPE_PRESETS)
										.show(AddFocusModeActivity.this);
							}
					});
			findViewById(R.id.finishcard).setOnClickListener(new View.OnClickListener(){
							public void onClick(View v){
									// Rejects saving when the name is empty or the mode is -1,
									// shows the incomplete-form message and stays on the screen.
									if(name.length() == 0 || mode == -1){
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_complete), Toast.LENGTH_LONG).show();
									}
									else{
											try{
													// Edit path: builds the full record from the fields
													// and swaps it for the stored entry whose
													// createddate matches. If none matches, nothing is
													// written.
													if(isEditing == true){
															org.json.JSONObject jsonObject = Storage.toJsonObject(new String[][]{{"name",name},{"info",info},{"color",color},{"mode",String.valueOf(mode)},{"workduration",String.valueOf(workDuration)},{"restduration",String.valueOf(restDuration)},{"repeat",String.valueOf(repeatCount)},{"createddate",createdDate},{"id",String.valueOf(id)},{"position",String.valueOf(position)}});
															for(int i=0;i < Storage.loadArray((DoingApplication) getApplication(), "focusModes").length();i++){
																	if(Storage.loadArray((DoingApplication) getApplication(),"focusModes").getJSONObject(i).getString("createddate").equals(createdDate)){
																			org.json.JSONArray jsonArray = Storage.loadArray((DoingApplication) getApplication(), "focusModes");
																			// Removing the entry and then putting the new one
																			// moves the edited record to the end of the array
																			// rather than keeping its index.
																			jsonArray.remove(i);
																			jsonArray.put(jsonObject);
																			Storage.saveArray((DoingApplication) getApplication(), "focusModes", jsonArray);
																			break;
																	}
															}
															((DoingApplication) getApplication()).loadFocusModes();
															// After the stored array changes, the application's
															// in-memory list is reloaded and the form returns to
															// its defaults, so the next open starts clean.
															resetFields();
															createdDate = "";
															isEditing = false;
													}
													else{
															// New record: id and position are both one more than
															// the largest id, as FocusModeEditPopup gives, so ids
															// 0 and 3 give "4". createddate is the current time in
															// epoch milliseconds and is the key later edits match on.
															int newId = 0;
															for(Pomodoro focusMode : ((DoingApplication) getApplication()).getFocusModes())
																	newId = Math.max(newId, focusMode.getId() + 1);
															// Record values are stored as strings, including the
															// numbers; onResume parses them back with
															// Integer.parseInt.
															org.json.JSONObject jsonObject = Storage.toJsonObject(new String[][]{{"id",String.valueOf(newId)},{"name",name},{"info",info},{"color",color},{"mode",String.valueOf(mode)},{"workduration",String.valueOf(workDuration)},{"restduration",String.valueOf(restDuration)},{"repeat",String.valueOf(repeatCount)},{"createddate",String.valueOf(new Date().getTime())},{"id",String.valueOf(newId)},{"position",String.valueOf(newId)}});
															// Appends to a freshly loaded array and writes the
															// whole array back under the same key.
															Storage.saveArray((DoingApplication) getApplication(), "focusModes", Storage.loadArray((DoingApplication) getApplication(), "focusModes").put(jsonObject));
															((DoingApplication) getApplication()).loadFocusModes();
															resetFields();
													}
											}
											catch(Exception e){
													// Any failure during the save, including a JSON
													// error, is shown as a toast, and the exit animation
													// still runs afterwards.
													Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
											}
											// Reached whether or not the save succeeded; once the
											// card slide ends, MainActivity opens.
											animateTransition(false);
									}
							}
							
					});
			// A long press on the background leaves without saving, unless an animation is already
			// running.
			findViewById(R.id.backgroundLayout).setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View view) {
									if (isAnimating == false) {
											animateTransition(false);
									}
									// Returning false leaves the long press unconsumed.
									return false;
							}
					});
	}
	public void onColorSelected(int dialogId, int color){
			// Integer.toHexString keeps the alpha byte, so opaque orange 0xFFFF9800 becomes
			// "#ffff9800", a form Color.parseColor accepts. Both the colour swatch and the main
			// card take the colour.
			this.color = "#"+Integer.toHexString(color);
			((CardView)findViewById(R.id.colorcard)).setCardBackgroundColor(Color.parseColor(this.color));
			((CardView)findViewById(R.id.maincard_)).setCardBackgroundColor(Color.parseColor(this.color));
	}
	public void onDialogDismissed(int dialogId){
	}
	/**
	 * Restores every static form value to its default; createdDate and isEditing are instance
	 * fields and are not touched here.
	 */
	private void resetFields(){
			this.name = "";
			this.info = "";
			this.color = "#FF9800";
			this.mode = 0;
			this.workDuration = 30;
			this.restDuration = 20;
			this.repeatCount = 2;
			this.id = -1;
			this.position = -1;
	}
	/**
	 * Removes the system close transition so that only this class's own animations are seen.
	 */
	public void finish(){
			super.finish();
			overridePendingTransition(0, 0);
	}
	/**
	 * Fills the summary labels from the fields; the total is (work + rest) × repeat, so the
	 * defaults give (30 + 20) × 2 = 100.
	 */
	public void refreshDurationLabels(){
			((TextView)findViewById(R.id.work)).setText(String.valueOf(workDuration));
			((TextView)findViewById(R.id.rest)).setText(String.valueOf(restDuration));
			((TextView)findViewById(R.id.repeat)).setText(String.valueOf(repeatCount));
			((TextView)findViewById(R.id.total)).setText(String.valueOf((workDuration+restDuration)*repeatCount));
	}
	protected void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_add_focusmode);
			bindListeners();
	}
	/**
	 * Back is handled on key down by starting the exit animation; super is not called for it, so
	 * the default back handling in onKeyDown is skipped.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
			if((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN)){
					animateTransition(false);
					return false;
			}
			else{
					return super.onKeyDown(keyCode, event);
			}
	}
	/**
	 * Runs the entry animation on every resume, then loads the form either from storage or from
	 * the defaults.
	 */
	public void onResume(){
			super.onResume();
			animateTransition(true);
			ScaleAnimation refreshButtonStartAnim = new ScaleAnimation(1.0f, 1.25f, 1.0f, 1.25f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			refreshButtonStartAnim.setFillAfter(true);
			refreshButtonStartAnim.setInterpolator(new LinearInterpolator());
			refreshButtonStartAnim.setDuration(250);
			// The "haveData" extra selects edit mode; the "id" extra is matched against the stored
			// "id" strings to find the record.
			if(getIntent().getBooleanExtra("haveData", false) == true){
					try{
							org.json.JSONArray jsonArray = Storage.loadArray((DoingApplication) getApplication(), "focusModes");
							org.json.JSONObject jsonObject = jsonArray.getJSONObject(Storage.indexOf(jsonArray, "id", getIntent().getStringExtra("id")));
							// The static fields are set before the EditTexts, so when setText
							// fires the text watchers they write back the same values.
							name = jsonObject.getString("name");
							info = jsonObject.getString("info");
							color = jsonObject.getString("color");
							mode = Integer.parseInt(jsonObject.getString("mode"));
							workDuration = Integer.parseInt(jsonObject.getString("workduration"));
							restDuration = Integer.parseInt(jsonObject.getString("restduration"));
							repeatCount = Integer.parseInt(jsonObject.getString("repeat"));
							createdDate = jsonObject.getString("createddate");
							id = Integer.parseInt(jsonObject.getString("id"));
							position = Integer.parseInt(jsonObject.getString("position"));
							((EditText)findViewById(R.id.name)).setText(name);
							((EditText)findViewById(R.id.info)).setText(info);
							((CardView)findViewById(R.id.colorcard)).setCardBackgroundColor(Color.parseColor(color));
							((CardView)findViewById(R.id.maincard_)).setCardBackgroundColor(Color.parseColor(color));
							refreshDurationLabels();
					}
					catch(org.json.JSONException e){
							// A JSON error only logs; isEditing is still set below, so a later
							// save looks for an entry matching the current createdDate.
							Log.e("errorrrrr", e.toString());
					}
					isEditing = true;
			}
			else{
					isEditing = false;
					// Create mode clears any values left in the static fields by an earlier use,
					// then shows those defaults in the views.
					resetFields();
					((EditText)findViewById(R.id.name)).setText(name);
					((EditText)findViewById(R.id.info)).setText(info);
					((CardView)findViewById(R.id.colorcard)).setCardBackgroundColor(Color.parseColor(color));
					((CardView)findViewById(R.id.maincard_)).setCardBackgroundColor(Color.parseColor(color));
					refreshDurationLabels();
			}
	}
}
