package com.welnezo.infinite_glow;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.welnezo.BaseActivity;
import com.welnezo.MusicListViewActivity;
import com.welnezo.R;
import com.welnezo.data.ConnectState;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import java.util.List;
import java.util.Locale;

public class InfiniteGlowActivity extends BaseActivity {

	private static final String PAYLOAD_RENAME = "Rename";
	private static final String PAYLOAD_CONNECT = "Connecting";

	private static final int REQUEST_MUSIC = 4097;

	/**
	 * Static, so this is shared by all instances of this activity.
	 */
	private static UserModel currentModelTemp;
	private UserModel lastCurrentModelTemp;

	private SeekBar processSeekBar;
	private MediaPlayer mediaPlayer;
	private Context context;

	private TextView currentTime;

	private class playerLibraryOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(InfiniteGlowActivity.this, MusicListViewActivity.class);

			startActivityForResult(intent, REQUEST_MUSIC);
		}
	}

	private class playerViewColorSelectedOnClick implements View.OnClickListener {
		/**
		 * Both the current and the last model are updated so that they agree on multi-color mode.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.player_multi_color:
					if (currentModelTemp != null) {
						for (LedModel led : currentModelTemp.led) {
							led.isMusicMultiColor = true;
						}
					}

					if (lastCurrentModelTemp != null) {
						for (LedModel led : lastCurrentModelTemp.led) {
							led.isMusicMultiColor = true;
						}
					}
					break;
				case R.id.player_single_color:
					if (currentModelTemp != null) {
						for (LedModel led : currentModelTemp.led) {
							led.isMusicMultiColor = false;
						}
					}

					if (lastCurrentModelTemp != null) {
						for (LedModel led : lastCurrentModelTemp.led) {
							led.isMusicMultiColor = false;
						}
					}
					break;
				default:
					break;
			}

			setColorSelectedButton();
		}
	}

	private class processSeekBar implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Progress set from code does not update the time label here.
			if (!fromUser) {
				return;
			}

			// Progress is in milliseconds. For example, 3725000 gives 1 h 2 min 5 s, shown as
			// "01:02:05", while 125000 gives "02:05". Hours appear only when they are nonzero.
			int durationHr = progress / 3600000;
			int durationMin = (progress % 3600000) / 60000;
			int durationSec = (progress % 60000) / 1000;

			runOnUiThread(() -> {
				if (durationHr > 0) {
					currentTime.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", durationHr, durationMin, durationSec));
				} else {
					currentTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", durationMin, durationSec));
				}
			});
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(seekBar.getProgress());
			}
		}
	}

	// region Adapter

	private static class InfiniteGlowListAdapter extends RecyclerView.Adapter<InfiniteGlowListAdapter.ViewHolder> {

		private final Context mContext;
		private final List<Item> mItem;
		private final Listener mListener;
		private final InputMethodManager mInputMethodManager;

		private boolean mIsDelete = false;
		private int mEditPosition = -1;
		private int mLockPosition = -1;

		// Set while the switch is changed from code, so the change is not reported as a user action
		private boolean isProgramClick = false;


		public InfiniteGlowListAdapter(Context context, List<Item> item,
		                               Listener listener, InputMethodManager imm) {
			mItem = item;
			mListener = listener;
			mContext = context;
			mInputMethodManager = imm;
		}

		public interface Listener {
			void onEditClick(Item model, int position, EditText editText);

			void onLockClick(int position);

			void onLockOKClick(Item model, String password, int position);

			void onLockTipClick(Context context);

			void onCbDeleteClick();

			void onTriggerClick(Item model, int position);

			void onItemClick(Item model);
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_infinite_glow, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull final ViewHolder holder, int i) {
			final Item model = mItem.get(i);
			// A row is locked when passwordEqual reports the scanned and stored passwords as
			// different.
			boolean isLock = !passwordEqual(model.scanPassword, model.databasePassword);

			holder.clLayout.setEnabled(model.scanState.isScanDevice());
			holder.txtDeviceName.setText(model.name);
			holder.edtName.setTag(model.mac);

			holder.vState.setVisibility(model.isControl && mEditPosition != i ? View.VISIBLE : View.GONE);
			holder.imgEdit.setVisibility(model.scanState == DeviceScanState.IS_SCAN ? View.GONE : View.VISIBLE);
			holder.imgLock.setVisibility(isLock && !mIsDelete && mLockPosition != i ? View.VISIBLE : View.GONE);
			// Use INVISIBLE rather than GONE so the trigger area keeps its space in the layout.
			holder.clTrigger.setVisibility(!isLock && model.scanState.isScanDevice() ? View.VISIBLE : View.INVISIBLE);
			holder.imgControl.setVisibility(isLock || mIsDelete || model.isConnect == ConnectState.WAIT_CONNECT ? View.GONE : View.VISIBLE);
			holder.imgConnecting.setVisibility(model.isConnect == ConnectState.WAIT_CONNECT && !mIsDelete ? View.VISIBLE : View.GONE);
			holder.clEdit.setVisibility(mEditPosition == i ? View.VISIBLE : View.GONE);
			holder.clDevice.setVisibility(mEditPosition == i ? View.GONE : View.VISIBLE);
			holder.clPassword.setVisibility(View.GONE);
			holder.clPasswordInfo.setVisibility(View.GONE);
			holder.swLightIsOn.setEnabled(model.isConnect != ConnectState.WAIT_CONNECT);

			connectAnimation(holder.imgConnecting, model.isConnect == ConnectState.WAIT_CONNECT && !mIsDelete);

			if (mLockPosition == i) {
				holder.clPassword.setVisibility(View.VISIBLE);
				holder.clPasswordInfo.setVisibility(View.VISIBLE);
				holder.imgLock.setVisibility(View.GONE);

				// Reuse the watcher already on this holder so that repeated binds do not stack
				// several watchers on the password field.
				if (holder.pwdWatcher == null) {
					holder.pwdWatcher = new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							holder.txtOk.setEnabled(!s.toString().isEmpty());
						}
					};

					holder.edtPassword.addTextChangedListener(holder.pwdWatcher);
				}

				holder.txtOk.setEnabled(!holder.edtPassword.getText().toString().isEmpty());
			} else if (isLock) {
				// A locked row that is not the one being unlocked must not keep the watcher from
				// an earlier lock entry.
				if (holder.pwdWatcher != null) {
					holder.edtPassword.removeTextChangedListener(holder.pwdWatcher);
					holder.pwdWatcher = null;
				}

				if (holder.imgLockListener != null) {
					holder.imgLock.setOnClickListener(null);
				}

				holder.imgLockListener = view -> {
					holder.clPassword.setVisibility(View.VISIBLE);
					holder.clPasswordInfo.setVisibility(View.VISIBLE);
					holder.imgLock.setVisibility(View.GONE);
					holder.edtPassword.setText("");

					holder.edtName.clearFocus();

					mListener.onLockClick(i);
					toggleSoftInput(holder.edtPassword, true);

					holder.pwdWatcher = new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							holder.txtOk.setEnabled(!s.toString().isEmpty());
						}
					};

					holder.edtPassword.addTextChangedListener(holder.pwdWatcher);
					holder.txtOk.setEnabled(!holder.edtPassword.getText().toString().isEmpty());
				};

				holder.imgLock.setOnClickListener(holder.imgLockListener);

				holder.txtOk.setEnabled(!holder.edtPassword.getText().toString().isEmpty());
				holder.txtOk.setOnClickListener(view -> {
					toggleSoftInput(holder.edtPassword, false);
					mListener.onLockOKClick(model, holder.edtPassword.getText().toString(), i);
				});

				holder.txtCancel.setOnClickListener(view -> {
					// Pass false because this handler hides the password views on this holder
					// directly.
					setLockPosition(-1, false);
					holder.clPassword.setVisibility(View.GONE);
					holder.clPasswordInfo.setVisibility(View.GONE);
					holder.imgLock.setVisibility(View.VISIBLE);
					toggleSoftInput(holder.edtPassword, false);

					if (holder.pwdWatcher != null) {
						holder.edtPassword.removeTextChangedListener(holder.pwdWatcher);
						holder.pwdWatcher = null;
					}
				});

				holder.imgPasswordTip.setOnClickListener(view -> {
					mListener.onLockTipClick(mContext);
					toggleSoftInput(holder.edtPassword, false);
				});

				// A locked row drops the switch and control handlers left by a previous binding,
				// so its switch and control image report nothing.
				holder.swLightIsOn.setOnCheckedChangeListener(null);
				holder.imgControl.setOnClickListener(null);
				// Returning true consumes every editor action except DONE. DONE returns false, so
				// the default handling runs for it.
				holder.edtPassword.setOnEditorActionListener((view, actionId, event) -> actionId != EditorInfo.IME_ACTION_DONE);
			} else {
				if (holder.pwdWatcher != null) {
					holder.edtPassword.removeTextChangedListener(holder.pwdWatcher);
					holder.pwdWatcher = null;
				}

				holder.imgLock.setOnClickListener(null);
				holder.txtOk.setOnClickListener(null);
				holder.txtCancel.setOnClickListener(null);
				holder.imgPasswordTip.setOnClickListener(null);
				// The listener is attached before the sync below so that the programmatic change
				// still runs through it and clears isProgramClick.
				holder.swLightIsOn.setOnCheckedChangeListener((buttonView, isChecked) -> {
					model.lightIsOn = isChecked;

					// Clear the flag on every change, so that a single programmatic setChecked
					// suppresses only its own callback. A later user toggle is still reported.
					if (!isProgramClick) {
						mListener.onTriggerClick(model, i);
					}

					isProgramClick = false;
				});

				if (holder.swLightIsOn.isChecked() != model.lightIsOn) {
					// Set the flag only when the state really differs. CompoundButton does not
					// call the listener when the value is unchanged, so setting it unconditionally
					// would leave it true and swallow the next user toggle.
					isProgramClick = true;
					holder.swLightIsOn.setChecked(model.lightIsOn);
				}

				holder.imgControl.setOnClickListener(view -> mListener.onItemClick(model));
				holder.edtPassword.setOnEditorActionListener(null);
			}

			// This runs after the lock and unlock branches, so in delete mode it overrides the
			// click handlers they set.
			if (mIsDelete) {
				holder.swLightIsOn.setOnClickListener(null);
				holder.imgControl.setOnClickListener(null);
				holder.imgLock.setOnClickListener(null);
				holder.imgEdit.setOnClickListener(null);
				holder.imgDeleteText.setOnClickListener(null);

				holder.cbDelete.setChecked(model.isSelectDelete);
				holder.cbDelete.setVisibility(model.scanState == DeviceScanState.IS_SCAN ? View.GONE : View.VISIBLE);
				holder.cbDelete.setOnClickListener(
						model.scanState == DeviceScanState.IS_SCAN ? null :
								view -> {
									// The checkbox has already toggled when the click arrives, so
									// isChecked gives the new value.
									model.isSelectDelete = holder.cbDelete.isChecked();
									mListener.onCbDeleteClick();
								});
			} else {
				holder.cbDelete.setVisibility(View.GONE);
				holder.cbDelete.setOnClickListener(null);
				holder.imgEdit.setOnClickListener(view -> {
					holder.clDevice.setVisibility(View.GONE);
					holder.clEdit.setVisibility(View.VISIBLE);
					holder.vState.setVisibility(View.GONE);
					mListener.onEditClick(model, i, holder.edtName);
					// The text and the cursor at its end are set on a later frame, after the edit
					// layout has been shown.
					holder.edtName.post(() -> {
						toggleSoftInput(holder.edtName, true);
						holder.edtName.setText(model.name);
						holder.edtName.setSelection(model.name.length());
					});

					holder.edtName.addTextChangedListener(getEditTextWatcher(holder.edtName, model));
				});

				holder.imgDeleteText.setOnClickListener(model.scanState == DeviceScanState.IS_SCAN ?
						null : view -> holder.edtName.setText(""));
			}
		}

		@Override
		public void onBindViewHolder(@NonNull final ViewHolder holder, int position, @NonNull List<Object> payloads) {
			// An empty payload list means a full rebind. Otherwise only the first payload is read,
			// and anything other than the two known payloads leaves the row as it is.
			if (payloads.isEmpty()) {
				onBindViewHolder(holder, position);
			} else {
				String payload = payloads.get(0).toString();

				// This is a partial update that only switches the row into the connecting look.
				// Lock, edit and delete state keep what the last full bind set.
				if (payload.equals(PAYLOAD_CONNECT)) {
					connectAnimation(holder.imgConnecting, true);

					holder.imgControl.setVisibility(View.GONE);
					holder.imgConnecting.setVisibility(View.VISIBLE);
					holder.swLightIsOn.setEnabled(false);
				} else if (payload.equals(PAYLOAD_RENAME)) {
					final Item model = mItem.get(position);

					holder.vState.setVisibility(model.isControl && mEditPosition != position ? View.VISIBLE : View.GONE);
					holder.edtName.setTag(model.mac);
					holder.imgEdit.setVisibility(model.scanState == DeviceScanState.IS_SCAN ? View.GONE : View.VISIBLE);
					holder.clEdit.setVisibility(mEditPosition == position ? View.VISIBLE : View.GONE);
					holder.clDevice.setVisibility(mEditPosition == position ? View.GONE : View.VISIBLE);

					holder.edtName.post(() -> {
						holder.txtDeviceName.setText(model.name);
						holder.edtName.setText(model.name);
						holder.edtName.setSelection(model.name.length());
					});

					holder.imgEdit.setOnClickListener(view -> {
						holder.clDevice.setVisibility(View.GONE);
						holder.clEdit.setVisibility(View.VISIBLE);
						holder.vState.setVisibility(View.GONE);
						mListener.onEditClick(model, position, holder.edtName);
						holder.edtName.post(() -> toggleSoftInput(holder.edtName, true));

						holder.edtName.addTextChangedListener(getEditTextWatcher(holder.edtName, model));
					});
				}
			}
		}

		private TextWatcher getEditTextWatcher(EditText edit, Item model) {
			return new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// The EditText is recycled across rows and its tag is reset to the bound
					// item's mac on each bind. A watcher left over from another row therefore
					// writes only when the tag still matches its own item. An empty name is
					// ignored, so the model keeps the last non-empty text.
					if (edit.getTag().equals(model.mac) && !mIsDelete) {
						String name = String.valueOf(s);

						if (!name.isEmpty()) {
							model.name = name;
						}
					}
				}
			};
		}

		@Override
		public int getItemCount() {
			return mItem.size();
		}

		public void setDelete(boolean delete) {
			if (mIsDelete == delete) {
				return;
			}

			mIsDelete = delete;
			notifyDataSetChanged();
		}

		/**
		 * -1 means no row is being renamed. Both the old and the new row get a rename payload, so
		 * each switches between the name and edit layouts.
		 */
		public void setEditPosition(int position) {
			if (mEditPosition == position) {
				return;
			}

			int temp = mEditPosition;
			mEditPosition = position;

			if (temp != -1) {
				notifyItemChanged(temp, PAYLOAD_RENAME);
			}

			if (position != -1) {
				notifyItemChanged(position, PAYLOAD_RENAME);
			}
		}

		/**
		 * Only the previously locked row is refreshed, and only when isNotify is true. The newly
		 * locked row is not notified, because the lock click already shows the password views on
		 * that holder itself.
		 */
		public void setLockPosition(int position, boolean isNotify) {
			if (mLockPosition == position) {
				return;
			}

			if (mLockPosition != -1 && isNotify) {
				notifyItemChanged(mLockPosition);
			}

			mLockPosition = position;
		}

		/**
		 * Hiding the keyboard also ends any rename or password entry by resetting both positions
		 * to -1. Showing it is posted so the request runs after focus has been taken.
		 */
		private void toggleSoftInput(View view, boolean enable) {
			if (enable) {
				view.requestFocus();
				view.post(() -> mInputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED));
			} else {
				setEditPosition(-1);
				setLockPosition(-1, true);

				if (mInputMethodManager.isActive()) {
					view.clearFocus();
					mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}

		private void connectAnimation(ImageView imgConnecting, boolean isRotate) {
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_restart_d3);
			animation.setInterpolator(new LinearInterpolator());

			// The rotation starts only when none is running, so repeated binds or connect payloads
			// do not restart it. The loaded animation is unused otherwise.
			if (isRotate && imgConnecting.getAnimation() == null) {
				imgConnecting.startAnimation(animation);
			} else if (!isRotate) {
				imgConnecting.clearAnimation();
			}
		}

		public static class Item {
			public String name;
			public String mac;
			public boolean lightIsOn;
			public ConnectState isConnect;
			public boolean isControl;
			public byte[] scanPassword;
			public byte[] databasePassword;
			public boolean isSelectDelete;
			public DeviceScanState scanState;

			public Item(String model, String mac, boolean lightIsOn, ConnectState isConnect,
			            boolean isControl, byte[] databasePassword, byte[] scanPassword,
			            DeviceScanState scanState) {
				name = model;
				this.mac = mac;
				this.lightIsOn = lightIsOn;
				this.isConnect = isConnect;
				this.isControl = isControl;
				this.databasePassword = databasePassword;
				this.scanPassword = scanPassword;
				isSelectDelete = false;
				this.scanState = scanState;
			}
		}

		public enum DeviceScanState {
			IS_SCAN,
			IS_DATABASE,
			IS_UNDETECTED;

			/**
			 * IS_UNDETECTED is the only state that returns false. It disables the row and hides
			 * the trigger area.
			 */
			private boolean isScanDevice() {
				switch (this) {
					case IS_SCAN:
					case IS_DATABASE:
						return true;
				}

				return false;
			}
		}

		public static class ViewHolder extends RecyclerView.ViewHolder {

			View vState;
			TextWatcher pwdWatcher;
			ImageView imgEdit;
			SwitchCompat swLightIsOn;
			ImageView imgConnecting;
			ImageView imgLock;
			ImageView imgControl;
			ImageView imgPasswordTip;
			ImageView imgDeleteText;
			TextView txtDeviceName;
			TextView txtCancel;
			TextView txtOk;
			ConstraintLayout clLayout;
			ConstraintLayout clDevice;
			ConstraintLayout clEdit;
			ConstraintLayout clPasswordInfo;
			ConstraintLayout clPassword;
			ConstraintLayout clTrigger;
			CheckBox cbDelete;
			EditText edtName;
			EditText edtPassword;
			public View.OnClickListener imgLockListener;

			ViewHolder(View view) {
				super(view);

				vState = view.findViewById(R.id.view_state);
				imgEdit = view.findViewById(R.id.img_edit);
				swLightIsOn = view.findViewById(R.id.sw_light_is_on);
				imgConnecting = view.findViewById(R.id.img_connecting);
				imgControl = view.findViewById(R.id.img_control);
				imgLock = view.findViewById(R.id.img_lock);
				imgPasswordTip = view.findViewById(R.id.img_password_tip);
				imgDeleteText = view.findViewById(R.id.img_delete_text);
				txtDeviceName = view.findViewById(R.id.txt_name);
				txtOk = view.findViewById(R.id.txt_ok);
				txtCancel = view.findViewById(R.id.txt_cancel);
				clTrigger = view.findViewById(R.id.cl_trigger);
				clPasswordInfo = view.findViewById(R.id.cl_password_info);
				clPassword = view.findViewById(R.id.cl_password);
				clDevice = view.findViewById(R.id.cl_device);
				clEdit = view.findViewById(R.id.cl_edit);
				clLayout = view.findViewById(R.id.layout);
				cbDelete = view.findViewById(R.id.cb_delete);
				edtPassword = view.findViewById(R.id.edt_password);
				edtName = view.findViewById(R.id.edt_name);
				pwdWatcher = null;
				imgLockListener = null;
			}
		}
	}

	// endregion
}
