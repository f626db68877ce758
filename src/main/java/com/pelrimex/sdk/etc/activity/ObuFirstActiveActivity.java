/*
 * Runs first-time activation of a Bluetooth OBU. Tapping start checks the location permissions
 * through PermissionsUtils, then either asks the system to enable Bluetooth or starts discovery
 * and opens a dialog listing found devices whose names contain "WJ". Picking a device asks the
 * shared presenter to connect. Its connectSuccess callback runs CardSDK.obuCheck on a worker
 * thread, which posts 3 (failure) or 4 (success) to mHandler. Message 4 runs obuActive, which
 * hands result and desc to ObuActiveResultActivity. mBlueList is shared by the receiver, the
 * adapter and the dialog, and mDeviceInfoBean must be set by connectSuccess before obuActive reads
 * its devId.
 */
package com.pelrimex.sdk.etc.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrimex.sdk.common.arch.mvp.MvpPresenter;
import com.pelrimex.sdk.common.utils.ToastUtil;
import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.activity.contract.OBURechargeConnectConstract;
import com.pelrimex.sdk.etc.activity.contract.OBURechargeConnectPresenter;
import com.pelrimex.sdk.etc.base.BaseActivity;
import com.pelrimex.sdk.etc.device.BaseObu;
import com.pelrimex.sdk.etc.device.DeviceInfoBean;
import com.pelrimex.sdk.etc.device.ObuFactory;
import com.pelrimex.sdk.etc.utils.PermissionsUtils;
import com.pelrimex.sdk.etc.utils.SDkSharedPrefUtil;
import com.pelrimex.sdk.etc.utils.StatusBarUtil;
import com.aldaria.etcble.service2.WJBleAPIQL;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.CardSDKAsyncResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The presenter drives this screen through the View callbacks below: showIndicator, showMessge,
 * showLoadingMessage, connectSuccess, connectFail and connectError.
 */
public class ObuFirstActiveActivity extends BaseActivity implements OBURechargeConnectConstract.View {
    RelativeLayout title_lay;
    RelativeLayout image_blue;
    Button activeBtn;
    ImageView active_head;
    /**
     * This is the same list object handed to the adapter in onCreate, so the receiver only needs
     * notifyDataSetChanged for new devices to appear; it is cleared before each dialog opens.
     */
    private List<BluetoothDevice> mBlueList = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BlueToothDeviceAdapter mBlueToothDeviceAdapter;
    private LinearLayout progress_lay;
    private ListView listview;
    /**
     * Only read by the cancel listener in showIndicator; while false, cancelling the loading
     * dialog disconnects and cancels the device named by mObuName.
     */
    private boolean isConnectSuccess = false;
    private OBURechargeConnectPresenter mObuConnectPresenter;
    /**
     * Replaced in onCreate from the "phone" extra and passed to obuCheck.
     */
    private String phoneNum = "";
    /**
     * Name of the device picked in the dialog; connectSuccess tests it for "WJ", and the cancel
     * listener passes it to cancel.
     */
    private String mObuName;
    /**
     * Replaced in onCreate from the "plateNo" extra; sent to obuCheck and as plate_no to
     * activation.
     */
    private String plateNo = "";
    /**
     * Set by connectSuccess; its devId is read by the check thread and by obuActive, so neither
     * may run before a connection succeeds.
     */
    private DeviceInfoBean mDeviceInfoBean;
    private BaseObu mObu = null;
    RelativeLayout imagebtn_back;
    ImageView help_image;

    /**
     * The location permissions checked before discovery starts.
     */
    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Called back by PermissionsUtils, either straight from chekPermissions or after
     * onRequestPermissionsResult forwards the user's answer.
     */
    PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void passPermissons() {
            // With Bluetooth off, this only shows the system enable prompt under request code 1;
            // discovery and the dialog start only on the branch where the adapter is already
            // enabled.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                doDiscovery();
                mBlueList.clear();
                showDialog();
            }
        }

        @Override
        public void forbitPermissons() {
            Toast.makeText(ObuFirstActiveActivity.this, "请给与相应的权限!", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public MvpPresenter createPresenter() {
        // Keeps the presenter from getInstance so the view callbacks can call obuConnect,
        // disConnectOBU and cancel on it.
        mObuConnectPresenter = OBURechargeConnectPresenter.getInstance();
        return mObuConnectPresenter;
    }

    //启动激活页面
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_etc_activity_obu_first_active);
        StatusBarUtil.setStatusBarLightMode(getWindow(), this);
        mObu = ObuFactory.create();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBlueToothDeviceAdapter = new BlueToothDeviceAdapter(mBlueList, ObuFirstActiveActivity.this);
        // One receiver is registered twice, once for found devices and once for discovery
        // finishing; the single unregisterReceiver in onDestroy removes both filters.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        // The launching intent must carry extras, because getExtras() is dereferenced directly; a
        // missing key just leaves the field null.
        phoneNum = getIntent().getExtras().getString("phone");
        plateNo = getIntent().getExtras().getString("plateNo");
        initView();
    }

    @Override
    public boolean useOwnContentView() {
        return true;
    }

    /**
     * Binds the views, wires the start and back buttons, then themes the header, banner and button
     * by the saved "brandType".
     */
    private void initView() {
        active_head = (ImageView) findViewById(R.id.active_head);
        title_lay = (RelativeLayout) findViewById(R.id.title_lay);
        image_blue = (RelativeLayout) findViewById(R.id.image_blue);
        activeBtn = (Button) findViewById(R.id.start_active);
        activeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitBtnClick();
            }
        });
        imagebtn_back = (RelativeLayout) findViewById(R.id.imagebtn_back);
        imagebtn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });

        help_image = (ImageView) findViewById(R.id.help_image);
        help_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Only "0", "1" and "2" select a resource set; "3" to "5" and any other value keep the
        // layout's own look.
        if (SDkSharedPrefUtil.getString("brandType").equals("0")) {
            active_head.setBackgroundResource(R.mipmap.qr_active_round_bg);
            title_lay.setBackgroundColor(getResources().getColor(R.color.qr_title_blue));
            image_blue.setBackgroundResource(R.mipmap.bg_qirui_module_etc_obu_first_blue);
            activeBtn.setBackground(getResources().getDrawable(R.drawable.bg_qr_active_btn));
        } else if (SDkSharedPrefUtil.getString("brandType").equals("1")) {
            active_head.setBackgroundResource(R.mipmap.xt_active_round_bg);
            title_lay.setBackgroundColor(getResources().getColor(R.color.xt_title_blue));
            image_blue.setBackgroundResource(R.mipmap.bg_xt_module_etc_obu_first_blue);
            activeBtn.setBackground(getResources().getDrawable(R.drawable.bg_xt_active_btn));
        } else if (SDkSharedPrefUtil.getString("brandType").equals("2")) {
            active_head.setBackgroundResource(R.mipmap.jt_active_round_bg);
            title_lay.setBackgroundColor(getResources().getColor(R.color.jt_title_blue));
            image_blue.setBackgroundResource(R.mipmap.bg_jt_module_etc_obu_first_blue);
            activeBtn.setBackground(getResources().getDrawable(R.drawable.bg_jt_active_btn));
        } else if (SDkSharedPrefUtil.getString("brandType").equals("3")) {

        } else if (SDkSharedPrefUtil.getString("brandType").equals("4")) {

        } else if (SDkSharedPrefUtil.getString("brandType").equals("5")) {

        }
    }

    private void onBackClick() {
        finish();

    }

    /**
     * Start only triggers the permission check; discovery and the dialog follow from
     * permissionsResult.
     */
    private void onSubmitBtnClick() {
        initPermession();

    }

    private void initPermession() {
        PermissionsUtils.getInstance().chekPermissions(this, permissions, permissionsResult);
    }

    //请求权限后回调的方法
    //参数： requestCode  是我们自己定义的权限请求码
    //参数： permissions  是我们请求的权限名称数组
    //参数： grantResults 是我们在弹出页面后是否允许权限的标识数组，数组的长度对应着权限名称数组的长度，数组的数据0表示允许权限，-1表示我们点击了禁止权限
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system's answer to PermissionsUtils, which then calls passPermissons or
        // forbitPermissons.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    //打开GPS定位服务
    private void openGPS() {
        // If the GPS provider is off, this shows a toast and opens the location settings screen
        // with request code 1315.
        LocationManager locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS模块是否开启，如果没有则开启
        if (!locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ToastUtil.showToast(ObuFirstActiveActivity.this, "请开启GPS定位服务!");
            Intent intent = new Intent();
            // 系统定位的跳转界面
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 1315);
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the check runs in onResume, it repeats every time the user comes back to this
        // screen, including on return from the location settings.
        openGPS();
    }

    /**
     * Rebuilt by each showDialog call; the item-click and close listeners read this field, so they
     * act on the dialog currently shown.
     */
    private Dialog dialog = null;

    /**
     * 弹出dialog
     */
    private void showDialog() {
        // Clears any row highlighted by an earlier pick before the list is shown again.
        mBlueToothDeviceAdapter.setSelectedPosition(-1);
        dialog = new Dialog(this, R.style.module_etc_mydialog);
        dialog.getWindow();
        LayoutInflater inflate = getLayoutInflater();
        View view = inflate.inflate(R.layout.module_etc_blue_dialog, null);

        progress_lay = (LinearLayout) view.findViewById(R.id.progress_lay);
        // The spinner stays visible until discovery-finished arrives or a device is picked.
        progress_lay.setVisibility(View.VISIBLE);

        listview = (ListView) view.findViewById(R.id.listview);
        listview.setAdapter(mBlueToothDeviceAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                progress_lay.setVisibility(View.INVISIBLE);
                // Dismissing fires the dismiss listener below, which cancels discovery, so
                // scanning has stopped before the connection is requested.
                dialog.dismiss();
                mBlueToothDeviceAdapter.setSelectedPosition(position);
                mBlueToothDeviceAdapter.notifyDataSetChanged();
                // The position indexes mBlueList directly, because the adapter wraps this same list.
                mObuName = mBlueList.get(position).getName();
                showObuLoading("正在连接，请稍后...", true);
                mObuConnectPresenter.obuConnect(ObuFirstActiveActivity.this, mBlueList.get(position));
            }
        });
        ImageView closeBtn = (ImageView) view.findViewById(R.id.close_btn);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mBluetoothAdapter.cancelDiscovery();
            }
        });

        // Because the dialog is cancelable, this listener also stops discovery when it is closed
        // by back or an outside tap, not only by the close button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mBluetoothAdapter.cancelDiscovery();
            }
        });

        dialog.show();
    }

    private void doDiscovery() {
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Collects devices while discovery runs and hides the spinner when it ends; it runs for any
     * discovery broadcast the system delivers while registered.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device.getName();
                intent.getExtras().getShort(
                        BluetoothDevice.EXTRA_RSSI); // 获取RSSI
                Log.e("address", device.getName() + device.getAddress());
                // A device found again, for example by a repeated inquiry, is skipped, so each
                // address appears once. BluetoothDevice equality compares addresses.
                if (mBlueList.contains(device)) {

                } else {
                    // Devices with a null or empty name, or a name without "WJ", are never listed.
                    if (!TextUtils.isEmpty(device.getName()) && device.getName().contains("WJ")) {
                        mBlueList.add(device);
                    }
                }
                // listview is assigned in showDialog; a found-device broadcast from another app's
                // discovery can come before that.
                if (mBlueToothDeviceAdapter.isEmpty() || listview == null) {
                    Log.e("tag", "mLeDeviceListAdapter为空");
                } else {
                    listview.setAdapter(mBlueToothDeviceAdapter);

                }
                // The list refresh goes through mHandler's what 1 for every found broadcast,
                // including ignored devices.
                mHandler.sendEmptyMessage(1);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // This is null if discovery ends before showDialog has run.
                if (progress_lay != null) {
                    // 搜索完毕
                    progress_lay.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Created during field setup, so it is bound to the main thread's looper, and the obuCheck
     * worker thread reaches the UI through it. 1 refreshes the device list, 3 reports a failed
     * check and disconnects, and 4 starts activation.
     */
    public final Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    mBlueToothDeviceAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    // OBU验证失败
                    dismissLoading();
                    // For 3, obj holds the desc text from the obuCheck reply.
                    ToastUtil.showToast(ObuFirstActiveActivity.this,msg.obj.toString());
                    mObuConnectPresenter.disConnectOBU();
                    break;
                case 4:
                    // OBU验证成功，开始二发
                    obuActive();
                    break;
            }
        }

        ;
    };


    @Override
    public void showIndicator(boolean show) {
        if (show) {
            // Shows the connecting dialog with a cancel hook, so a user who cancels also tears
            // down the pending connection.
            showLoading("正在连接，请稍后...", true, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (!isConnectSuccess) {
                        mObuConnectPresenter.disConnectOBU();
                        mObuConnectPresenter.cancel(mObuName);
                    }

                }
            });
        } else {
            dismissLoading();
        }
    }

    @Override
    public void checkTokenError(String msg) {

    }

    @Override
    public void checkTokenFail() {

    }

    @Override
    public void checkTokenSuccess() {

    }

    @Override
    public void showMessge(String s, boolean toast) {
        if (toast) {
            showToast(s);
        } else {
            // For non-toast messages this builds a modal dialog that cannot be cancelled and has
            // one confirm button, so the user must acknowledge it.
            MaterialDialog.Builder rebuilder = new MaterialDialog.Builder(this);
            rebuilder.cancelable(false);
            rebuilder.content(s);
            rebuilder.positiveText("确定");
            rebuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });
            rebuilder.build().show();
        }
    }

    @Override
    public void showLoadingMessage(String obuLoadMessage) {
        showLoading(obuLoadMessage, true);
    }

    @Override
    public void connectSuccess(DeviceInfoBean mDeviceInfoBean) {
        // Records in shared preferences that an OBU connection has succeeded.
        SDkSharedPrefUtil.putBoolean("obuConnect", true);
        this.mDeviceInfoBean = mDeviceInfoBean;
        if (mDeviceInfoBean != null && mObuName.contains("WJ")) {
            // Only a device whose name contains "WJ" gets its Bluetooth API bound to CardSDK
            // before the check.
            CardSDK.getInstance().initBluetoothDev(WJBleAPIQL.getInstance(this));
        }
        showObuLoading("认证设备中...", true);
        // obuCheck returns its reply string synchronously, so it runs off the main thread and the
        // outcome comes back through mHandler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                //新联 发卡中心OBU验证，认证成功进入激活流程
                String CheckJson = CardSDK.getInstance().obuCheck(phoneNum, plateNo, "", "", mDeviceInfoBean.devId);
                Log.e("obu验证", CheckJson);
                try {
                    JSONObject jsData = new JSONObject(CheckJson);
                    // A result of 0 posts 4; any other value, or a missing key read as 0 by
                    // optInt, decides the branch, e.g. {"result":2,"desc":"x"} posts 3 with "x".
                    // If the reply is not JSON, only the stack trace is printed and no message is
                    // posted.
                    if (jsData.optInt("result") == 0) {
                        Message m = mHandler.obtainMessage(4);
                        mHandler.sendMessage(m);
                    } else {
                        Message m = mHandler.obtainMessage(3);
                        m.obj = jsData.optString("desc");
                        mHandler.sendMessage(m);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds {"plate_no":…, "obu_id":…} and sends it to one of two CardSDK calls chosen by the
     * saved "isPreActive" flag; both routes pass result and desc to ObuActiveResultActivity.
     */
    private void obuActive() {
        showObuLoading("卡片,OBU设备二发中...", true);
        JSONObject parmas = new JSONObject();
        try {
            parmas.put("plate_no", plateNo);
            parmas.put("obu_id", mDeviceInfoBean.devId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The pre-active route also finishes this activity after starting the result screen; the
        // other route only starts the result screen.
        if (SDkSharedPrefUtil.getBoolean("isPreActive")) {
            CardSDK.getInstance().obuPreActive(parmas.toString(), 30, new CardSDKAsyncResponseHandler() {
                @Override
                public void onSuccess(Object response) {
                    Log.e("response", response.toString());
                    dismissLoading();
                    JSONObject jsData = null;
                    try {
                        jsData = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // optInt and optString give 0 and "" for missing keys, so a reply of
                    // {"result":0} yields result 0 and desc "".
                    int result = jsData.optInt("result");
                    String desc = jsData.optString("desc");
                    // The OBU link is released before the result screen takes over.
                    mObuConnectPresenter.disConnectOBU();
                    Intent intent = new Intent();
                    intent.setClass(ObuFirstActiveActivity.this, ObuActiveResultActivity.class);
                    intent.putExtra("result", result);
                    intent.putExtra("desc", desc);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure(Object response) {
                    Log.e("response", response.toString());
                    dismissLoading();
                    // 二发失败结果; a reply that is not JSON is a failure with the reply as its text
                    JSONObject jsData = null;
                    try {
                        jsData = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // For example, a reply "timeout" yields result -1 and desc "timeout", while
                    // {"result":5} yields 5 and "".
                    int result = jsData == null ? -1 : jsData.optInt("result");
                    String desc = jsData == null ? response.toString() : jsData.optString("desc");
                    mObuConnectPresenter.disConnectOBU();
                    Intent intent = new Intent();
                    intent.setClass(ObuFirstActiveActivity.this, ObuActiveResultActivity.class);
                    intent.putExtra("result", result);
                    intent.putExtra("desc", desc);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onProgress(int status, String response) {
                    Log.i("response", "过程:%d-%s" + status + response);
                }
            });
        } else {
            CardSDK.getInstance().obuActive(parmas.toString(), 30, new CardSDKAsyncResponseHandler() {
                @Override
                public void onSuccess(Object response) {
                    Log.e("response", response.toString());
                    dismissLoading();
                    JSONObject jsData = null;
                    try {
                        jsData = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    int result = jsData.optInt("result");
                    String desc = jsData.optString("desc");
                    mObuConnectPresenter.disConnectOBU();
                    Intent intent = new Intent();
                    intent.setClass(ObuFirstActiveActivity.this, ObuActiveResultActivity.class);
                    intent.putExtra("result", result);
                    intent.putExtra("desc", desc);
                    startActivity(intent);
                }

                @Override
                public void onFailure(Object response) {
                    Log.e("response", response.toString());
                    dismissLoading();
                    // 二发失败结果; a reply that is not JSON is a failure with the reply as its text
                    JSONObject jsData = null;
                    try {
                        jsData = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    int result = jsData == null ? -1 : jsData.optInt("result");
                    String desc = jsData == null ? response.toString() : jsData.optString("desc");
                    mObuConnectPresenter.disConnectOBU();
                    Intent intent = new Intent();
                    intent.setClass(ObuFirstActiveActivity.this, ObuActiveResultActivity.class);
                    intent.putExtra("result", result);
                    intent.putExtra("desc", desc);
                    startActivity(intent);
                }

                @Override
                public void onProgress(int status, String response) {
                    Log.i("response", "过程:%d-%s" + status + response);
                }
            });
        }
    }

    /**
     * Any failed connect is followed by a disconnect so the presenter is left without an open
     * link.
     */
    @Override
    public void connectFail() {
        showToast(R.string.module_etc_obu_connect_fail);
        mObuConnectPresenter.disConnectOBU();
    }

    @Override
    public void connectError(String msg) {
        // Shows the presenter's own error text rather than the fixed resource string used by
        // connectFail.
        showToast(msg);
        mObuConnectPresenter.disConnectOBU();


    }

    private void disConnectBlue() {
        mObuConnectPresenter.disConnectOBU();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getDefaultAdapter returns null on a device without Bluetooth, hence the check.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
        // Releases any OBU connection when the screen goes away.
        disConnectBlue();
    }
}
