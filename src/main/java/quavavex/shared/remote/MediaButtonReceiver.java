/*
 * Receives media button broadcasts and passes each key release to the application, stopping the
 * broadcast when the application consumes the key. The inner Register class looks up
 * AudioManager's register and unregister media-button methods by reflection and calls them with a
 * ComponentName for this class. Register must be called before SetFile, which forwards the current
 * file and player state to BluetoothMetadata together with that component; until then SetFile does
 * nothing. Unregister drops the Register instance and unregisters the metadata.
 */
package quavavex.shared.remote;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import quavavex.shared.core.BluetoothMetadata;
import quavavex.shared.core.MediaFile;
import quavavex.shared.core.PlayerZone;

public class MediaButtonReceiver extends BroadcastReceiver {

	private BluetoothMetadata mBluetoothMetadata = new BluetoothMetadata();
	/**
	 * mApp is set only by Register, so an instance that was never registered falls back to the
	 * context's application.
	 */
	private MainApplication mApp;
	private Context mContext;
	private Register mRegister;
	
	public void onReceive(final Context context, Intent intent) {
		try {
			String intentAction = intent.getAction();
			if(Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
				KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Handling only ACTION_UP means each button press is processed once instead of on
				// both key down and key up.
				if(keyEvent.getAction()==KeyEvent.ACTION_UP) {
					MainApplication app = mApp;
					if(app==null)
						app = (MainApplication)context.getApplicationContext();
					assert app!=null;
					if(app!=null) {
						if(app.ProcessKey(keyEvent.getKeyCode(), MainApplication.EKeyOrigin.KeyOrigin_MediaButtonReceiver)==true) {
							// The media button broadcast is ordered, so aborting it keeps
							// lower-priority receivers from also acting on a key the application
							// has handled.
							abortBroadcast();
						}
					}
				}
			}
		} catch (final Exception e) {
	        
		}
	}
	
	public void Register(MainApplication app, Context context) {
		mApp = app;
		mContext = context;
    	
    	// An existing Register is kept, so calling Register again repeats the registration with
    	// the same component.
    	if(mRegister==null) {
    		mRegister = new Register(mContext);
    	}
    	
    	mRegister.registerRemoteControl();
	}
	
	public void Unregister() {
		if(mRegister!=null) {
			mRegister.unregisterRemoteControl();
			mRegister = null;
		}
		
		// The metadata is unregistered even when mRegister is already null.
		mBluetoothMetadata.unregister();
	}
	
	public void SetFile(MediaFile file, PlayerZone.EPlayerStates state) {
		// The component handed to BluetoothMetadata is the same one registered with AudioManager.
		if(mRegister!=null)
			mBluetoothMetadata.setFile(mContext, file, state, mRegister.mRemoteControlResponder);
	}
	
	public class Register {
		private AudioManager mAudioManager;
		private ComponentName mRemoteControlResponder;
		private Method mRegisterMediaButtonEventReceiver;
		private Method mUnregisterMediaButtonEventReceiver;
		
		Register(Context context) {
			initializeRemoteControlRegistrationMethods();
	    	mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The component names this receiver class inside the calling package, and the system
            // delivers media button events to it.
            mRemoteControlResponder = new ComponentName(context.getPackageName(),
            		MediaButtonReceiver.class.getName());
		}
	
	    /**
	     * If either method is missing, NoSuchMethodException leaves its field null, and the
	     * matching register or unregister call then does nothing.
	     */
	    private void initializeRemoteControlRegistrationMethods() {
	        try {
	            if (mRegisterMediaButtonEventReceiver == null) {		                	
	                mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod(
	                        "registerMediaButtonEventReceiver",
	                        new Class[] { ComponentName.class } );
	            }
	            if (mUnregisterMediaButtonEventReceiver == null) {
	                mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
	                        "unregisterMediaButtonEventReceiver",
	                        new Class[] { ComponentName.class } );
	            }
	        } catch (NoSuchMethodException nsme) {
	        }
	    }
	    
	    public void registerRemoteControl() {
	        try {
	        	
	            if (mRegisterMediaButtonEventReceiver != null) {
	                mRegisterMediaButtonEventReceiver.invoke(mAudioManager,
	                        mRemoteControlResponder);
	            }
	        } catch (InvocationTargetException ite) {
	            /* unpack original exception when possible */
	            Throwable cause = ite.getCause();
	            // Unwrapping the InvocationTargetException lets a RuntimeException or Error thrown
	            // inside AudioManager reach the caller as itself; other reflection exceptions are
	            // ignored by the last catch.
	            if (cause instanceof RuntimeException) {
	                throw (RuntimeException) cause;
	            } else if (cause instanceof Error) {
	                throw (Error) cause;
	            } else {
	                /* unexpected checked exception; wrap and re-throw */
	                throw new RuntimeException(ite);
	            }
	        } catch (Exception e) {

	        }
	    }
	
	    /**
	     * Works like registerRemoteControl but calls the unregister method with the same
	     * component, using the same exception unwrapping.
	     */
	    public void unregisterRemoteControl() {
	        try {
	            if (mUnregisterMediaButtonEventReceiver != null) {
	                mUnregisterMediaButtonEventReceiver.invoke(mAudioManager,
	                        mRemoteControlResponder);
	            }
	        } catch (InvocationTargetException ite) {
	            /* unpack original exception when possible */
	            Throwable cause = ite.getCause();
	            if (cause instanceof RuntimeException) {
	                throw (RuntimeException) cause;
	            } else if (cause instanceof Error) {
	                throw (Error) cause;
	            } else {
	                /* unexpected checked exception; wrap and re-throw */
	                throw new RuntimeException(ite);
	            }
	        } catch (Exception e) {

	        }
	    }	
	}
}
