/*
 * Runs a camera preview that decodes QR codes and sends the decoded text either to a signing
 * screen or to a certificate download and application flow. Lifecycle callbacks open the camera
 * once a preview surface exists and close it on pause, and the decode handler calls handleDecode
 * on each success. Download codes go through server lookups whose staff name and ID card must
 * match the stored user before certification and the password screen start. That screen returns
 * under request code 1, and its certificate is saved per serial number; rejected or failed steps
 * call resetQrScan to restart the preview.
 */
package com.elrotro.key.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.esa.topesa.Certificate;

import com.android.volley.Response;
import com.elrotro.key.HttpUrl;
import com.elrotro.key.R;
import com.elrotro.key.bean.QRScanDataBean;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.bean.UserInfoBean;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.utils.VolleyIkeyUtils;
import com.elrotro.key.view.Config;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.JsonUtils;
import com.kingggg.utils.StringUtils;
import com.kingggg.utils.TimeUtil;
import com.kingggg.utils.ToastUtils;
import com.zbar.lib.camera.CameraManager;
import com.zbar.lib.decode.InactivityTimer;
import com.zbar.lib.decode.QrScanActivityHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QrScanActivity extends BaseFrameworkActivity implements
		SurfaceHolder.Callback {

	/**
	 * Created in initView, told of each decode in handleDecode and shut down in onDestroy.
	 */
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Recomputed on every onResume from the ringer mode, while vibrate is simply set to true
	 * there.
	 */
	private boolean playBeep;
	private boolean vibrate;
	/**
	 * Applied to both the left and right channels of the beep player.
	 */
	private static final float BEEP_VOLUME = 0.50f;
	private static final long VIBRATE_DURATION = 200L;

	private Context mContext;
	/**
	 * Tells onResume whether it can open the camera at once or must wait for surfaceCreated; only
	 * the surface callbacks and initView change it.
	 */
	private boolean hasSurface;
	/**
	 * Null while paused or before the camera opens; initCamera creates it only after the driver
	 * opens successfully, and resetQrScan does nothing while it is null.
	 */
	private QrScanActivityHandler handler;
	private TextView qrScanHintView;
	/**
	 * Rewinds the beep after each playback so the next start plays it from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
	/**
	 * x, y, cropWidth and cropHeight hold the scan frame in camera resolution coordinates; they
	 * stay 0 until initCamera runs and are read through the public getters.
	 */
	private int x = 0;
	private int y = 0;
	private int cropWidth = 0;
	private int cropHeight = 0;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getCropWidth() {
		return cropWidth;
	}

	public void setCropWidth(int cropWidth) {
		this.cropWidth = cropWidth;
	}

	public int getCropHeight() {
		return cropHeight;
	}

	public void setCropHeight(int cropHeight) {
		this.cropHeight = cropHeight;
	}

	private RelativeLayout mContainer = null;
	private RelativeLayout mCropLayout = null;
	/**
	 * Chooses which branch of onActivityResult saves the installed certificate; it starts true and
	 * keeps its last value unless a flow sets it.
	 */
	private boolean isPerson = true;
	/**
	 * Set only just before the password screen opens, so onActivityResult saves the user data that
	 * the flow prepared.
	 */
	private UserBean currentUserBean =null;
	@Override
	protected int getLayoutResId() {
		// The status bar colour is set here, before the layout id is handed back.
		super.setImmerseStatusColor(R.color.main_color);
		return R.layout.activity_qr_scan;
	}

	@Override
	protected void onInitView() {
		// Every toast, dialog and network request below uses this context.
		mContext=this;
		initView();
	}

	private void initView() {
		setTitle("扫一扫");

		qrScanHintView = findViewById(R.id.tv_qr_scan_hint);

		// 初始化 CameraManager
		CameraManager.init(getApplication());
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		// 扫描线动画
		mContainer = findViewById(R.id.capture_container);
		mCropLayout = findViewById(R.id.capture_crop_layout);
		ImageView mQrLineView = findViewById(R.id.capture_scan_line);
		// Scales only the Y axis from 0 to 1 around the default top left pivot, so the scan line
		// grows downward over 1200 ms and restarts from zero forever.
		ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
		animation.setRepeatCount(ValueAnimator.INFINITE);
		animation.setRepeatMode(ValueAnimator.RESTART);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1200);
		mQrLineView.startAnimation(animation);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = findViewById(R.id.capture_preview);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// activity在paused时但不会stopped,因此surface仍旧存在; surfaceCreated()不会调用，因此在这里初始化camera
			initCamera(surfaceHolder);
		} else {
			// 重置callback，等待surfaceCreated()来初始化camera
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// 加载声音配置
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes both turn the beep off; vibration stays on in every
		// mode.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// Builds the player only once, because mediaPlayer survives later resumes until onDestroy
		// releases it.
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 释放扫描处理和相机
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Opens the camera on the given surface, then maps the on-screen crop frame into camera
	 * pixels. The handler is created only if both steps succeed.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
			Point cameraResolution = CameraManager.get().getCameraResolution();
			// The resolution's x becomes the height and its y the width. For 1920x1080,
			// cameraWidth is 1080; a 720 px wide container with the crop at left 160 and 400 wide
			// gives x = 160*1080/720 = 240 and width = 400*1080/720 = 600.
			int cameraWidth = cameraResolution.y;
			int cameraHeight = cameraResolution.x;

			/**
			 * 把相机分辨率和屏幕分辨率的坐标进行转换
			 */
			int x = mCropLayout.getLeft() * cameraWidth / mContainer.getWidth();
			// Multiplying before dividing keeps integer precision; a container of zero height or
			// width throws ArithmeticException, which the RuntimeException branch below turns into
			// the failure toast.
			int y = mCropLayout.getTop() * cameraHeight / mContainer.getHeight();

			int width = mCropLayout.getWidth() * cameraWidth
					/ mContainer.getWidth();
			int height = mCropLayout.getHeight() * cameraHeight
					/ mContainer.getHeight();

			/** 設置需要截取的区域 */
			setX(x);
			setY(y);
			setCropWidth(width);
			setCropHeight(height);

		} catch (IOException e) {
			ToastUtils.show(mContext, "相机打开失败");
			return;
		} catch (RuntimeException e) {
			ToastUtils.show(mContext, "相机打开失败");
			return;
		}
		if (handler == null) {
			handler = new QrScanActivityHandler(this);
		}
	}

	/**
	 * The flag guard keeps a repeated callback from opening the camera twice.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	/**
	 * Only clears the flag; the camera itself is closed in onPause.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	/**
	 * Returns null while paused or before the camera has opened.
	 */
	public Handler getHandler() {
		return handler;
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// Pointing the volume keys at the music stream lets them change the same stream the
			// beep plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor is closed once the player holds its data; if setDataSource or
				// prepare fails, mediaPlayer goes back to null, so no sound plays but vibration
				// still does.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for VIBRATE_DURATION, 200 ms.
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

    /**
     * 二维码解析完成
     *
     * @param result
     */
    public void handleDecode(String result) {
        // Decode feedback comes before routing, so the beep and vibration happen even for codes
        // that are then rejected.
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        handleQRScanResult(result, true);
    }

    /**
     * 对二维码数据中的内容做二次校验，保证要用的数据都有
     *
     * @param result The contents of the barcode.
     */
    private void handleQRScanResult(String result, boolean isFromScan) {
        // Keys are found with contains on the raw text, not by parsing, so a key name inside any
        // value also counts. For example, text holding actionName, appId and loginNonce goes to
        // signing, while any text holding qrCodeUuid is accepted.
        if ((result.contains("actionName") && result.contains("appId")
                && (result.contains("appName") || result.contains("loginNonce")
                || result.contains("signatureUuid")))
                || result.contains("enrollInfoId") || result.contains("serviceForAppId") || result.contains("qrCodeUuid")) {
            // Download keys are checked first, so text carrying both signing and download keys
            // takes the download path.
            if (result.contains("enrollInfoId") || result.contains("serviceForAppId") || result.contains("qrCodeUuid")) {
                handleDownloadResult(result, isFromScan);
            } else {
                Intent intent = new Intent();
                intent.setClass(mContext, SelectCertToSignActivity.class);
                intent.putExtra("result", result);
                startActivity(intent);
                // The scanner finishes after starting the signing screen, so going back does not
                // return to it.
                finish();
            }
        } else {
            ToastUtils.show(mContext, "请扫描正确的二维码");
            resetQrScan();
        }
    }

    /**
     * 二维码数据--下载相关处理
     *
     * @param result
     */
    private void handleDownloadResult(String result, boolean isFromScan) {
        // A qrCodeUuid is checked first. The data fetched for it comes back through
        // handleQRScanResult with isFromScan false, so it reaches checkCertExist unless it again
        // carries a qrCodeUuid.
        QRScanDataBean qrScanDataBean = JsonUtils.getBeanSingle(result, QRScanDataBean.class);
        if (StringUtils.isNotBlank(qrScanDataBean.getQrCodeUuid())) {
            // When scanned, enrollInfoId wins over serviceForAppId; if it is blank,
            // serviceForAppId is sent as it stands, even when blank.
            getQRCodeInfo(qrScanDataBean.getQrCodeUuid());
        } else if (isFromScan) {
            if (StringUtils.isNotBlank(qrScanDataBean.getEnrollInfoId())) {
                getUserInfoByEnrollInfoId(qrScanDataBean.getEnrollInfoId());
            } else {
                getUserInfoByServiceForAppId(qrScanDataBean.getServiceForAppId());
            }
        } else {
            // 根据uuid获取到的二维码数据
            checkCertExist(qrScanDataBean);
        }
    }

    /**
     * 根据uuid请求二维码数据
     *
     * @param qrCodeUuid
     */
    private void getQRCodeInfo(String qrCodeUuid) {
        // Asks the server for the data behind a uuid; a successful reply with qrCodeData is
        // checked again as non-scanned text, and every other outcome shows a message and restarts
        // the preview.
        Map<String, Object> map = new HashMap<>();
        map.put("qrCodeUuid", qrCodeUuid);
        VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getQRCodeDataByUUIdUrl(), map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean isOk = response.getBoolean("isOk");
                    String message = response.getString("message");
                    if (isOk) {
                        if (!response.isNull("qrCodeData")) {
                            String qrCodeData = response.getString("qrCodeData");
                            handleQRScanResult(qrCodeData, false);
                        } else {
                            ToastUtils.show(mContext, "未获取到二维码数据");
                            resetQrScan();
                        }
                    } else {
                        ToastUtils.show(mContext, message);
                        resetQrScan();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new VolleyIkeyUtils.OnErrorListener() {
            @Override
            public void onError() {
                resetQrScan();
            }
        });
    }

	/**
	 * The stored user is read before the request starts. A returned userInfo must match it on name
	 * and ID card. An ownerType of "1" is personal and is refused if a personal certificate
	 * already exists. Any other value, including null, takes the company path, which passes
	 * enrollId with an empty services id.
	 */
	private void getUserInfoByEnrollInfoId(final String enrollId) {
		final UserBean userBean = UserUtils.getUserBean(mContext);
		Map<String, Object> map = new HashMap<>();
		map.put("enrollInfoId", enrollId);
		VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getUserInfoByEnrollIdUrl(), map, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean isOk = response.getBoolean("isOk");
					String message = response.getString("message");
					if (isOk) {
						if (!response.isNull("userInfo")) {
							String userInfo = response.getString("userInfo");
							UserInfoBean userInfoBean = JsonUtils.getBeanSingle(userInfo, UserInfoBean.class);
							if (userInfoBean != null) {
								if (userBean.getName().equals(userInfoBean.getStaffName())
										&& userBean.getIdCard().equals(userInfoBean.getStaffIdCardNum())){
									if("1".equals(userInfoBean.getOwnerType())) { //个人注册
										if (userBean.isPersonCertExist()) {
											DialogUtil.showHintDialog(mContext, "个人证书", "本地已经存在个人证书，不能再下载", "确定", null, null, null, null);
											resetQrScan();
										} else {
											isPerson = true;
											startCertification(userBean, Config.IS_PERSON, enrollId, "");
										}
									} else {   //企业注册
										isPerson = false;
										startCertification(userBean, Config.IS_COMPANY, enrollId, "");
									}
								} else {
									ToastUtils.show(mContext, "证书信息和实名认证信息不一致，无法申请证书，请重新扫码");
									resetQrScan();
								}
							} else {
								ToastUtils.show(mContext, "获取个人信息失败，请重新扫码!");
								resetQrScan();
							}
						} else {
							ToastUtils.show(mContext, "获取个人信息失败，请重新扫码!");
							resetQrScan();
						}
					} else {
						ToastUtils.show(mContext, message);
						resetQrScan();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new VolleyIkeyUtils.OnErrorListener() {
			@Override
			public void onError() {
				resetQrScan();
			}
		});
	}

	/**
	 * Same checks as getUserInfoByEnrollInfoId, but keyed by serviceForAppId, which is passed on
	 * as servicesId with an empty enroll id.
	 */
	private void getUserInfoByServiceForAppId(final String servicesId) {
		final UserBean userBean = UserUtils.getUserBean(mContext);
		Map<String, Object> map = new HashMap<>();
		map.put("serviceForAppId", servicesId);
		VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getUserInfoByServiceIdUrl(), map, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean isOk = response.getBoolean("isOk");
					String message = response.getString("message");
					if (isOk) {
						if (!response.isNull("userInfo")) {
							String userInfo = response.getString("userInfo");
							UserInfoBean userInfoBean = JsonUtils.getBeanSingle(userInfo, UserInfoBean.class);
							if (userInfoBean != null) {
								if (userBean.getName().equals(userInfoBean.getStaffName()) && userBean.getIdCard().equals(userInfoBean.getStaffIdCardNum())){
									if("1".equals(userInfoBean.getOwnerType())) { //个人注册
										if (userBean.isPersonCertExist()) {
											DialogUtil.showHintDialog(mContext, "个人证书", "本地已经存在个人证书，不能再下载", "确定", null, null, null, null);
											resetQrScan();
										} else {
											isPerson = true;
											startCertification(userBean, Config.IS_PERSON, "", servicesId);
										}
									} else {   //企业注册
										isPerson = false;
										startCertification(userBean, Config.IS_COMPANY, "", servicesId);
									}
								} else {
									ToastUtils.show(mContext, "证书信息和实名认证信息不一致，无法申请证书，请重新扫码");
									resetQrScan();
								}
							} else {
								ToastUtils.show(mContext, "获取个人信息失败，请重新扫码!");
								resetQrScan();
							}
						} else {
							ToastUtils.show(mContext, "获取个人信息失败，请重新扫码!");
							resetQrScan();
						}
					} else {
						ToastUtils.show(mContext, message);
						resetQrScan();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * When Config asks for identity confirmation, the inherited startCertification runs first and
	 * the password screen opens only from its success callback; otherwise it opens at once. Either
	 * way currentUserBean is set just before setPWD.
	 */
	private void startCertification(final UserBean userBean, final String type, final String enrollId, final String servicesId) {
		if(Config.isNeedStartCertification(mContext)) {
			ToastUtils.show(mContext,"请完成身份确认");
			startCertification(mContext, userBean, new OnCertificationSuccessListener() {

				@Override
				public void onSuccess() {
					currentUserBean=userBean;
					ToastUtils.show(mContext, "实名认证成功！");
					setPWD(type,enrollId,servicesId);
				}
			});
		}else{
			currentUserBean=userBean;
			setPWD(type,enrollId,servicesId);
		}
	}
	/**
	 * Asks the decode handler to restart the preview after 1000 ms.
	 */
	private void resetQrScan(){
		// 页面暂停后handler已释放
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview , 1000);
		}
	}
	/**
	 * 跳转到设置密码
	 * @param type
	 */
	private void setPWD(String type,String enrollId,String servicesId) {
		Intent intent=new Intent();
		intent.setClass(mContext, SettingPasswordActivity.class);
		intent.putExtra("CERT_TYPE", type);
		intent.putExtra("ENROLL_ID", enrollId);
		intent.putExtra("SERVICES_ID", servicesId);
		startActivityForResult(intent, 1);
	}

	/**
	 * 检查是否已经下载过相关证书
	 *
	 * @param qrData
	 */
	private void checkCertExist(QRScanDataBean qrData) {
		// Owner type 0 scans every normal local certificate. Each one whose stored user matches
		// the code's org name, staff name and ID card sends its own application request, and a
		// match also skips the download below.
		if (qrData.getOwnerType() == 0) {  //证书类型 0代表企业 1代表个人
			boolean isSame =false;
			//判断本地是否存在相同的证书，并是否就同单位，不是同单位走下载企业证书流程，是：走应用申请接口
			for (Certificate certificate : CertUtils.getAllNormalCertList(mContext)) {
				UserBean certUserBean = UserUtils.getCertUserBean(mContext, certificate.serialNumber());
				if (certUserBean != null &&
						qrData.getOrgName().equals(certUserBean.getOrgName()) &&
						qrData.getStaffName().equals(certUserBean.getStaffName()) &&
						qrData.getStaffIdCardNum().equals(certUserBean.getStaffIdCardNum())) {
					applyForApplication(certUserBean, certificate.serialNumber(), qrData.getServiceForAppId());
					isSame=true;
				}
			}
			if(!isSame){
				//走证书下载流程下载企业证书
				UserBean userBean = UserUtils.getUserBean(mContext);
				// With no matching certificate, the code's staff must be the logged-in user; their
				// name and ID card are copied into the staff fields and the org name comes from
				// the code before a company certificate is requested.
				if (qrData.getStaffIdCardNum().equals(userBean.getIdCard()) && qrData.getStaffName().equals(userBean.getName())) {
					isPerson = false;
					userBean.setStaffIdCardNum(userBean.getIdCard());
					userBean.setStaffName(userBean.getName());
					userBean.setOrgName(qrData.getOrgName());
					startCertification(userBean, Config.IS_COMPANY, "", qrData.getServiceForAppId());
				} else {
					ToastUtils.show(mContext, "证书信息和实名认证信息不一致，无法申请证书，请重新扫码");
					resetQrScan();
				}
			}
		}
		// This is a separate check rather than an else, and owner types other than 0 and 1 match
		// neither branch, so nothing further happens for them.
		if(1==qrData.getOwnerType()){
			//先判断是否下载了个人证书
			UserBean userBean = UserUtils.getUserBean(mContext);
			// With no stored user, neither applying nor downloading starts.
			if(userBean!=null){
				if (userBean.isPersonCertExist()) { //有个人证书
					isPerson = true;
					userBean.setStaffName(userBean.getName());
					userBean.setStaffIdCardNum(userBean.getIdCard());
					// An existing personal certificate is used straight away by its stored serial;
					// without one, a personal certificate is requested for the same service.
					applyForApplication(userBean, userBean.getPersonalCertSN(), qrData.getServiceForAppId());
				} else { //没有个人证书的时候
					userBean.setStaffName(userBean.getName());
					userBean.setStaffIdCardNum(userBean.getIdCard());
					startCertification(userBean, Config.IS_PERSON, "", qrData.getServiceForAppId());
				}
			}
		}
	}

	/**
	 * 用已有证书申请开通应用
	 */
	private void applyForApplication(final UserBean userBean, final String certSn, String serviceId) {
		Map<String, Object> map = new HashMap<>();
		map.put("serviceForAppId", serviceId);
		map.put("certSn", certSn);
		VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getEnrollUrl(), map, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean isOk = response.getBoolean("isOk");
					String message = response.getString("message");
					if (isOk) {
						ToastUtils.show(mContext, "应用开通成功");
						UserUtils.saveCertUserBean(mContext, certSn, userBean);
						finish();
					} else {
						ToastUtils.show(mContext, message);
						resetQrScan();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			@Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1, from setPWD, is handled; any result other than RESULT_OK just
		// finishes without setting a result.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				ToastUtils.show(mContext, "证书已安装成功");
				if (isPerson) {
					// 保存自己的个人证书信息
					UserBean userBean = currentUserBean != null ? currentUserBean : UserUtils.getUserBean(mContext);
					userBean.setPersonCertExist(true);
					Certificate cert = SelectedCertHolder.getCert();
					userBean.setPersonalCertExpireTime(TimeUtil.formatToStr(cert.notAfter(), "yyyy-MM-dd HH:mm:ss"));
					userBean.setPersonalCertSN(cert.serialNumber());
					UserUtils.saveUserBean(mContext, userBean);
					UserUtils.saveCertUserBean(mContext, cert.serialNumber(), userBean);
				} else {
					// Company certificates only save currentUserBean under the new serial; the
					// main user record is left unchanged.
					Certificate cert =SelectedCertHolder.getCert();
					// 保存单位证书信息
					UserUtils.saveCertUserBean(mContext, cert.serialNumber(), currentUserBean);
				}
				setResult(RESULT_OK);
				finish();
			} else {
				finish();
			}
		}
	}

}
