/*
 * Drives activation of a vehicle OBU over Bluetooth. A button runs a location-permission check,
 * then Bluetooth discovery fills a picker dialog with devices whose names contain "WJ", and
 * picking one hands it to the singleton presenter. Its connectSuccess callback starts a chain
 * through the main-thread handler: device authentication on a worker thread (message 2), an IC
 * card read (3), a confirmation dialog with plate data (4), a second activation through CardSDK
 * and a result dialog (6), with message 5 showing a failure as a toast. bean, cardBean and
 * mObuName are set at earlier steps and read by later ones, so the steps only work in that order.
 * The stored brand type picks the header colours and backgrounds on creation.
 */
package com.pelrimex.sdk.etc.activity.install;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrimex.sdk.common.arch.mvp.MvpPresenter;
import com.pelrimex.sdk.common.utils.ActivityCollector;
import com.pelrimex.sdk.etc.ObuH5Activity;
import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.activity.BlueToothDeviceAdapter;
import com.pelrimex.sdk.etc.base.BaseActivity;
import com.pelrimex.sdk.etc.device.BaseObu;
import com.pelrimex.sdk.etc.device.DeviceInfoBean;
import com.pelrimex.sdk.etc.device.ObuFactory;
import com.pelrimex.sdk.etc.dialog.ActiveTipDialog;
import com.pelrimex.sdk.etc.dialog.SecondActiveDialog;
import com.pelrimex.sdk.etc.entity.OBUConnectBean;
import com.pelrimex.sdk.etc.utils.LogUtil;
import com.pelrimex.sdk.etc.utils.PermissionsUtils;
import com.pelrimex.sdk.etc.utils.SDkSharedPrefUtil;
import com.pelrimex.sdk.etc.utils.StatusBarUtil;
import com.aldaria.etcble.service2.WJBleAPIQL;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.CardSDKAsyncResponseHandler;
import com.soldavan.cardsdk.bean.EtcCardBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OBUConnectActivity extends BaseActivity implements OBUConnectConstract.View {

    private static final int CONNECT_FAIL = 0;
    /**
     * Used as the handler's message 1, which only redraws the device list; messages 2 to 6 are
     * plain numbers in the handler.
     */
    private static final int CONNECT_SUCCESS = 1;
    private DeviceInfoBean mDeviceInfoBean;
    /**
     * Name of the device picked in the dialog; connectSuccess, readCard and the cancel path all
     * test or pass it, so the item click sets it before asking the presenter to connect.
     */
    private String mObuName = null;
    /**
     * Checked when the loading dialog is cancelled; while it is false, a cancel disconnects and
     * cancels the pending connection.
     */
    private boolean isConnectSuccess = false;
    // 蓝牙相关
    private List<BluetoothDevice> mBlueList = new ArrayList<BluetoothDevice>();
    private BluetoothAdapter mBlueAdapter;
    private BlueToothDeviceAdapter mBlueToothDeviceAdapter;
    /**
     * Null until showDialog first inflates the picker; the receiver checks it, so scan results
     * that arrive before then only fill mBlueList.
     */
    private ListView listview;
    private Context mContext;
    private boolean mScanning;

    private BaseObu mObu = null;
    /**
     * Default adapter taken in onCreate; used for the enabled check, for starting discovery and
     * for cancelling it when the picker closes.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private Dialog dialog = null;
    RelativeLayout title_lay, image_blue;
    /**
     * Spinner row in the picker; shown when the dialog opens and hidden when discovery finishes or
     * a device is picked.
     */
    private LinearLayout progress_lay;
    Button mButton, start_active;
    TextView mConnectFailTxt;
    EditText mEditText;
    ImageView active_head;
    /**
     * Registered in onCreate for the found and discovery-finished actions and removed in
     * onDestroy; it runs on the main thread, so it touches mBlueList and views directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The literal strings tested below are the values of BluetoothDevice.ACTION_FOUND and
            // BluetoothAdapter.ACTION_DISCOVERY_FINISHED, the two filters registered in onCreate.
            String action = intent.getAction();
            // 扫描到的设备
            if ("android.bluetooth.device.action.FOUND".equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                String devName = device.getName();
                short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                // A device joins the list at most once, and only if its name is non-empty and
                // contains "WJ"; for example a nameless device or one named "ABC-01" is skipped,
                // while "WJ-1234" is added.
                if (!mBlueList.contains(device) && !TextUtils.isEmpty(device.getName()) && device.getName().contains("WJ"))
                    mBlueList.add(device);
                // The adapter is attached again only once it has rows and the picker exists. The
                // refresh itself goes through message 1.
                if (!mBlueToothDeviceAdapter.isEmpty() && listview != null)
                    listview.setAdapter(mBlueToothDeviceAdapter);
                // Sent for every found device, skipped ones included, so the list is redrawn after
                // each result.
                mHandler.sendEmptyMessage(CONNECT_SUCCESS);
            } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                // When discovery ends, the spinner is hidden but the picker stays open with
                // whatever was found; progress_lay is null before the first showDialog.
                if (null != progress_lay)
                    progress_lay.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Full card number from the last successful read; the value "0" is treated as a failed read.
     */
    private String cardId="";
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * every message runs there; the worker thread and the CardSDK callbacks post here instead of
     * touching views. Messages 2 to 4 form the success chain, 5 ends it with a toast and 6 shows
     * the activation result.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_SUCCESS:
                    mBlueToothDeviceAdapter.notifyDataSetChanged();
                    break;
                case 2://认证
                    deviceAuth();
                    break;
                case 3://读卡
                    readCard();
                    break;
                case 4:
                    dismissLoading();
                    // Relies on bean from connectSuccess and cardBean from readCard, both set
                    // before this message is sent.
                    showActiveDialog(bean.devId,cardBean.getVlp(),cardBean.getPlateColor());
                    break;
                case 5:
                    dismissLoading();
                    // obj carries the error text; every sender of message 5 sets it.
                    showToast(msg.obj.toString());
                    break;
                case 6:
                    showActiveResultDialog(msg.obj.toString());
                    break;
            }
        }
    };

    SecondActiveDialog secondActiveDialog;
    ActiveTipDialog activeTipDialog;
    /**
     * Connection result from the presenter; null until connectSuccess, after which deviceAuth and
     * message 4 read its devId.
     */
    private  OBUConnectBean bean=null;
    private OBUConnectPresenter mObuConnectPresenter;
    RelativeLayout imagebtn_back;

    // 必需权限
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void passPermissons() {
            // With Bluetooth off, only the system enable prompt is launched, under request code 1;
            // discovery and the picker start here only when the adapter is already on.
            if (!mBluetoothAdapter.isEnabled()) { //弹出对话框提示用户是后打开
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, 1);
            } else {
                // This callback opens a Dialog, so it runs on the main thread; found-device
                // broadcasts are queued there too, so the clear below still runs before the first
                // new result is added.
                doDiscovery();
                mBlueList.clear();
                //弹dialog
                showDialog();
            }
        }

        @Override
        public void forbitPermissons() {
            Toast.makeText(OBUConnectActivity.this, "请给与相应的权限!", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    @NonNull
    public MvpPresenter createPresenter() {
        // The presenter is a shared singleton; onDestroy calls its onDestroy.
        mObuConnectPresenter =  OBUConnectPresenter.getInstance();
        return mObuConnectPresenter;
    }

    /**
     * Finds the views, builds the OBU object and the list adapter over mBlueList, registers the
     * scan receiver, then themes the header by brand. No scan starts until start_active is tapped.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_etc_activity_obuconnect);
        StatusBarUtil.setStatusBarLightMode(getWindow(), this);
        imagebtn_back=(RelativeLayout) findViewById(R.id.imagebtn_back);
        imagebtn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        active_head=(ImageView) findViewById(R.id.active_head);
        title_lay=(RelativeLayout) findViewById(R.id.title_lay);
        image_blue=(RelativeLayout) findViewById(R.id.image_blue);
        mConnectFailTxt = (TextView) findViewById(R.id.connect_fail_txt);
        mEditText = (EditText) findViewById(R.id.edit_laser_num);
        mButton = (Button) findViewById(R.id.btn_next);
        start_active = (Button) findViewById(R.id.start_active);
        start_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initPermession();
            }
        });
        mObu = ObuFactory.create();
        mContext = OBUConnectActivity.this;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBlueToothDeviceAdapter = new BlueToothDeviceAdapter(mBlueList, OBUConnectActivity.this);

        // 设置广播信息过滤
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once per action; the single unregisterReceiver in
        // onDestroy removes both registrations.
        registerReceiver(mReceiver, filter);
        // 注册广播
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        LogUtil.error("----OBU连接页面-----");

        // brandType "0", "1" and "2" each pick a matching header image, title colour, banner and
        // button background; any other value leaves the layout's defaults.
        if(SDkSharedPrefUtil.getString("brandType").equals("0")){
            active_head.setBackgroundResource(R.mipmap.qr_active_round_bg);
            title_lay.setBackgroundColor(getResources().getColor(R.color.qr_title_blue));
            image_blue.setBackgroundResource(R.mipmap.bg_qirui_module_etc_obu_first_blue);
            start_active.setBackground(getResources().getDrawable(R.drawable.bg_qr_active_btn));
        }else if(SDkSharedPrefUtil.getString("brandType").equals("1")){
            active_head.setBackgroundResource(R.mipmap.xt_active_round_bg);
            title_lay.setBackgroundColor(getResources().getColor(R.color.xt_title_blue));
            image_blue.setBackgroundResource(R.mipmap.bg_xt_module_etc_obu_first_blue);
            start_active.setBackground(getResources().getDrawable(R.drawable.bg_xt_active_btn));
        }else if(SDkSharedPrefUtil.getString("brandType").equals("2")){
            active_head.setBackgroundResource(R.mipmap.jt_active_round_bg);
            title_lay.setBackgroundColor(getResources().getColor(R.color.jt_title_blue));
            image_blue.setBackgroundResource(R.mipmap.bg_jt_module_etc_obu_first_blue);
            start_active.setBackground(getResources().getDrawable(R.drawable.bg_jt_active_btn));
        }else if(SDkSharedPrefUtil.getString("brandType").equals("3")){

        }else if(SDkSharedPrefUtil.getString("brandType").equals("4")){

        }else if(SDkSharedPrefUtil.getString("brandType").equals("5")){

        }

    }

    @Override
    protected void onDestroy() {
        // Tears down the singleton presenter before the receiver is removed and the activity is
        // destroyed.
        mObuConnectPresenter.onDestroy();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void onBackClick() {
        finish();
    }

    /**
     * Builds a new picker dialog on each call and reuses the shared adapter, with its selection
     * reset to -1 so that no row is marked.
     */
    private void showDialog() {
        mBlueToothDeviceAdapter.setSelectedPosition(-1);
        dialog = new Dialog(OBUConnectActivity.this, R.style.module_etc_mydialog);
        dialog.getWindow();
        LayoutInflater factory = LayoutInflater.from(OBUConnectActivity.this);
        @SuppressLint("InflateParams")
        final View view = factory.inflate(R.layout.module_etc_blue_dialog, null);
        progress_lay = (LinearLayout) view.findViewById(R.id.progress_lay);
        progress_lay.setVisibility(View.VISIBLE);
        listview = (ListView) view.findViewById(R.id.listview);
        listview.setAdapter(mBlueToothDeviceAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a row dismisses the dialog, which also cancels discovery through the
                // dismiss listener, then records the name and asks the presenter to connect; the
                // result comes back through connectSuccess, connectFail or connectError.
                progress_lay.setVisibility(View.INVISIBLE);
                dialog.dismiss();
                mBlueToothDeviceAdapter.setSelectedPosition(position);
                mBlueToothDeviceAdapter.notifyDataSetChanged();
                mObuName = mBlueList.get(position).getName();
                showObuLoading("正在连接，请稍后...", true);
                mObuConnectPresenter.obuConnect(mContext, mBlueList.get(position));
            }
        });
        ImageView close_btn = (ImageView) view.findViewById(R.id.close_btn);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every way of closing the picker (a pick, the close button or back, since it is
                // cancelable) stops discovery.
                mBluetoothAdapter.cancelDiscovery();
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void doDiscovery() {
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Reached through message 3 after authentication passes. On success the card number decides
     * the next step: any value but "0" sends message 4 to show the confirmation, and "0" sends
     * message 5; a failure also sends message 5 and stops the read task. After a successful read,
     * the task is stopped only for device names containing "GV".
     */
    private void readCard() {//读卡
        CardSDK.getInstance().startICReadTask(0, 5000, new CardSDKAsyncResponseHandler() {
            @Override
            public void onSuccess(Object response) {
                Log.e("ssss", response.toString());
                cardBean=(EtcCardBean) response;
                if (mObuName.contains("GV"))
                    CardSDK.getInstance().stopICReadTask();
                cardId=cardBean.getCardFullNo();
                if (!cardId.equals("0")) {
                    Message message=new Message();
                    message.what=4;
                    mHandler.sendMessage(message);
                } else {
                    Message message=new Message();
                    message.what=5;
                    message.obj="读卡失败!";
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(Object response) {
                Message message=new Message();
                message.what=5;
                message.obj="读卡失败!";
                mHandler.sendMessage(message);
                CardSDK.getInstance().stopICReadTask();
            }

            @Override
            public void onProgress(int progress, String description) {}
        });
    }


    private EtcCardBean cardBean;
    /**
     * Shows the OBU id with the plate number and colour; confirming dismisses it, shows the
     * activation spinner and starts obuSecondActive with the same id.
     */
    private void showActiveDialog(String  obuId,String  vlp,String   plateColor){
        secondActiveDialog=new SecondActiveDialog(OBUConnectActivity.this, obuId, vlp, plateColor, new SecondActiveDialog.Listener() {
            @Override
            public void activeSubmit() {
               secondActiveDialog.dismiss();
               showLoadingMessage("激活中...");//激活
               obuSecondActive(obuId);
            }
        });
        secondActiveDialog.show(getSupportFragmentManager());
    }

    /**
     * Shows the activation description; confirming closes every activity except ObuH5Activity
     * through ActivityCollector, which ends the flow.
     */
    private  void   showActiveResultDialog(String msg){
        activeTipDialog=new ActiveTipDialog(OBUConnectActivity.this,msg, new ActiveTipDialog.Listener() {
            @Override
            public void dialogSubmit() {
                activeTipDialog.dismiss();
                ActivityCollector.finishAllActivityExceptOne(ObuH5Activity.class);
                }
        });
        activeTipDialog.show(getSupportFragmentManager());
    }
    @Override
    public void showIndicator(boolean show) {
        // The loading dialog can be cancelled; a cancel while isConnectSuccess is false drops the
        // link and cancels the connection for mObuName through the presenter.
        if (show) {
            showLoading("正在连接，请稍后...", true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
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
    public void showMessge(String msg, boolean isToast) {
        // A toast for short notes; otherwise a dialog that can't be cancelled and stays until its
        // single confirm button is pressed.
        if (isToast) {
            showToast(msg);
        } else {
            com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(this);
            builder.cancelable(false);
            builder.content(msg);
            builder.positiveText("确定");
            builder.onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull
                        DialogAction which) {
                    dialog.dismiss();
                }
            });
            builder.build().show();
        }
    }

    @Override
    public void showLoadingMessage(String msg) {
        showLoading(msg, true);
    }


    @Override
    public void connectSuccess(OBUConnectBean bean) {
        this.bean=bean;
        if(mObuName.contains("WJ"))
            CardSDK.getInstance().initBluetoothDev(WJBleAPIQL.getInstance(OBUConnectActivity.this));
        Message message=new Message();
        message.what=2;
        message.obj=bean;
        mHandler.sendMessage(message);
    }



   /**
    * Shows the read spinner on the main thread, then runs the blocking getDeviceAuth call on a new
    * thread. A result of 0 sends message 3 to read the card; any other code sends message 5 with
    * the code appended, so -3 gives "在线验证设备失败!-3".
    */
   private void deviceAuth(){
       showLoadingMessage("读卡中....");
       new Thread(new Runnable() {
           @Override
           public void run() {
               int result= CardSDK.getInstance().getDeviceAuth("1",bean.devId);
               if(result==0){
                   Log.e("result","成功");
                   Message message=new Message();
                   message.what=3;
                   mHandler.sendMessage(message);
               }else{
                   Message message=new Message();
                   message.what=5;
                   message.obj="在线验证设备失败!"+result;
                   mHandler.sendMessage(message);
                   Log.e("result", ""+result);
               }
           }
       }).start();
   }


    /**
     * Sends {"obu_id": obuId} to CardSDK's fast second activation. Both callbacks hide the
     * spinner, disconnect the OBU through the presenter and send message 6, so the result dialog
     * opens on the main thread with the reply's desc text.
     */
    private  void  obuSecondActive(String obuId){
        JSONObject obj = new JSONObject();
        try {
            obj.put("obu_id", obuId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
       CardSDK.getInstance().obuSecondActiveFast(obj.toString(), 3 * 10, new CardSDKAsyncResponseHandler() {
           @Override
           public void onSuccess(Object response) {
               Log.e("response success",response.toString());
               dismissLoading();
               JSONObject jsonObject = null;
               try {
                   jsonObject = new JSONObject(response.toString());
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               int result = jsonObject.optInt("result");
               String  desc = jsonObject.optString("desc").trim().toString();
               mObuConnectPresenter.disConnectOBU();
               Message message=new Message();
               message.what=6;
               message.obj=desc;
               mHandler.sendMessage(message);
           }

           @Override
           public void onFailure(Object response) {
               Log.e("response fail",response.toString());
               dismissLoading();
               JSONObject jsonObject = null;
               try {
                   jsonObject = new JSONObject(response.toString());
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               // a reply that is not JSON is shown as it is
               int result = jsonObject == null ? -1 : jsonObject.optInt("result");
               String  desc = jsonObject == null ? response.toString() : jsonObject.optString("desc").trim().toString();
               mObuConnectPresenter.disConnectOBU();
               Message message=new Message();
               message.what=6;
               message.obj=desc;
               mHandler.sendMessage(message);
           }

           @Override
           public void onProgress(int progress, String description) {
            Log.i("response", "过程:%d-%s"+progress+description);
           }
       });
    }


    @Override
    public void connectFail() {
        LogUtil.error("----OBU连接FAIL-----");
        mButton.setEnabled(true);
        mConnectFailTxt.setVisibility(View.VISIBLE);
        mEditText.setBackgroundResource(R.drawable.module_etc_bg_obu_connect_fail);
        showToast(R.string.module_etc_obu_connect_fail);
    }

    @Override
    public void connectError(String msg) {
        LogUtil.error("----OBU连接ERROR-----" + msg);
        mButton.setEnabled(true);
        mConnectFailTxt.setVisibility(View.VISIBLE);
        mEditText.setBackgroundResource(R.drawable.module_etc_bg_obu_connect_fail);
        showToast(msg);
    }

    /**
     * Starts the flow for start_active; the outcome arrives in permissionsResult.
     */
    private void initPermession() {
        PermissionsUtils.getInstance().chekPermissions(OBUConnectActivity.this, permissions, permissionsResult);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the answer from the system prompt back to PermissionsUtils, which started the
        // request in initPermession.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean useOwnContentView() {
        // Reports that this screen supplies its own layout, which onCreate sets.
        return true;
    }
}
