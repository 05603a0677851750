/*
 * Shows the vendor list for one product, fetched from the server once and stored in the local
 * database, together with an auto-match item and, when allowed, a learn item. Picking a vendor
 * opens its controller list page. Auto-match posts for every controller of the product, shows them
 * in an AutoMatchDialog and downloads and imports the one picked. Learning runs a
 * ToneVoiceChannel, receives the result in onExecute, turns it into a waveform and requests the
 * controller list again, keeping only controllers whose match key fits that waveform. The request
 * callbacks fill the shared vendor and controller lists, and fillListView and the dialogs read
 * them.
 */
package com.elvator.remotecontroller.listui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.air.AirCondition;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.Key;
import com.elvator.remotecontroller.dao.Product;
import com.elvator.remotecontroller.dao.Vendor;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.ConfirmDialog;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;
import com.elvator.voice.RaidCommandTask;
import com.elvator.voice.VoiceRaid;

import app.remote.dialog.AutoMatchDialog;
import app.remote.dialog.DefaultRequestCallback;
import app.remote.dialog.RequestProgressDialog;
import app.audio2.ToneVoiceChannel;
import app.audio2.VoiceProtocol;
import database.DaoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebVendorListPage extends CommonList implements RaidCommandTask.ExecuteListener
{
    /**
     * Relative endpoint paths, turned into full URLs by RCFusion.getServerURL before each post.
     */
    private final static String RequestWebUrl = "dmrc/getVendorList.do";
    private final static String RequestControllerWebUrl = "dmrc/getController.do";
    private final static String RequestControllerListWebUrl = "dmrc/getControllerListByProductId.do";
    private final Product mProduct;
    /**
     * Vendors from the last successful vendor request; it stays empty until a response holds at
     * least one vendor.
     */
    private List<Vendor> mRemoteItems = new ArrayList<>();
    /**
     * Shared by both controller request modes and cleared on each response; the auto-match dialog
     * and the download step index into this same list.
     */
    private List<Controller> mControllers = new ArrayList<>();
    /**
     * Set before the vendor request starts, so fillListView triggers at most one automatic
     * request; after that, an empty list shows the failure toast and the refresh item.
     */
    private boolean mIsRequested = false;


    public WebVendorListPage(CommonListActivity activity, Product product)
    {
        super(activity);
        mProduct = product;
    }

    @Override
    public void fillListView(List<BaseItem2> listItems)
    {
        // Id -13 is dispatched to the auto-match branch in onCmdItemClicked.
        listItems.add(new CommandListItem(-13, mActivity.getString(R.string.list_controller_match), "",
                "开始自动匹配,将您的遥控器对准家电,听到家电响应后,按照提示进行手动选取"));
        String productKey = mProduct.getKeyDescription();

        // The learn item (-11) appears only in mode 0 and only when the product has a key
        // description to name in the prompt; onCmdItemClicked checks the mode again.
        if (RCFusion.mode == 0 && !RCFusion.isEmpty(productKey)) {
            listItems.add(new CommandListItem(-11, mActivity.getString(R.string.list_controllerlearn_match),
                    "请使用您已有遥控器上的" + productKey + "键 进行识别",
                    "将您的普通遥控器对准红外遥控设备,手机震动后按下普通遥控器的电源键,手机成功获取您的按键信息后开始自动识别您的遥控器"));
        }
        // Three cases: show cached vendors, start the first request, or report that a request was
        // already made and returned nothing.
        if (mRemoteItems.size() > 0)
        {
            listItems.addAll(mRemoteItems);
        }
        else if (!mIsRequested)
        {
            // 需要请求一次就好
            requestVendorList();
        }
        else
        {
            // The refresh item (-2) calls requestVendorList again, which is the only way to retry
            // after the first attempt.
            RCFusion.toast(mActivity, "获取厂商列表失败,您可以稍后再试,或者刷新列表");
            listItems.add(new CommandItem(-2, "刷新列表"));
        }
    }


    @Override
    public String getPromptText()
    {
        return "请选择家电品牌";
    }

    @Override
    public void onCmdItemClicked(CommandItem cmdItem)
    {
        switch (cmdItem.cmdStrId)
        {
            case -2:
                // Manual retry, which runs even though mIsRequested is already true.
                requestVendorList();
                break;
            case -11:
                // Local learning is refused for any nonzero mode.
                if (RCFusion.mode > 0) {
                    RCFusion.toast(mActivity, "该红外设备不支持本地学习功能,无法进行识别功能");
                    return;
                }
                // The learn and auto-match paths both stop with a spoken prompt when this check
                // fails.
                if (!VoiceRaid.getInstance().isEarphoneConnected()) {
                    RCFusion.syncTTS("没有检测到红外设备,请插入红外设备");
                    return;
                }
                sendLearnRequest();
                break;
            case -13:
                if (!VoiceRaid.getInstance().isEarphoneConnected()) {
                    RCFusion.syncTTS("没有检测到红外设备,请插入红外设备");
                    return;
                }
                // Air conditioner products skip the confirmation and start auto-match at once;
                // null asks for the whole controller list with no waveform filtering.
                if (mProduct.getName().equals("空调")) {
                    requestControllerList(null);
                }else{
                    // Other products first ask for confirmation, because matching then covers
                    // every controller of the product; the request starts only if the OK button is
                    // pressed.
                    ConfirmDialog.open(this, "不指定厂商,则适配所有厂商下的遥控器,适配过程通常要持续很长时间,同时如果您当前使用的是数据网络,那么这会产生约500K的网络流量,是否继续", new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean isOkButton) {
                            if (isOkButton) {
                                requestControllerList(null);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item)
    {
        Vendor vendor = (Vendor) item;

        // Opens the controller list page for the chosen vendor.
        mActivity.enter(new WebControllerListPage(mActivity, vendor));
    }

    private void requestVendorList()
    {
        // Set first so that a failed request also counts as the one automatic attempt.
        mIsRequested = true;
        RequestProgressDialog requestDlg = new RequestProgressDialog(mActivity, R.string.request_vendor_list);
        requestDlg.addParam("PRODUCTID", String.valueOf(mProduct.getServerId()));
        requestDlg.addParam("TOKEN", RCFusion.TOKEN);
        requestDlg.startPost(RCFusion.getServerURL(RequestWebUrl), new DefaultRequestCallback()
        {
            @Override
            public boolean handleResponse(JSONObject response)
            {
                try
                {
                    // The server reply is read from the array under the "response" key.
                    JSONArray jsonArray = response.getJSONArray("response");
                    if (jsonArray != null)
                    {
                        List<Vendor> vendorList = JSON.parseArray(jsonArray.toString(), Vendor.class);
                        // An empty or missing list leaves the previously cached vendors unchanged
                        // and reports failure.
                        if (!RCFusion.isEmpty(vendorList))
                        {
                            mRemoteItems.clear();
                            mRemoteItems.addAll(vendorList);
                            for(Vendor vendor : mRemoteItems) {
                                // Copies each vendor's id into its server id before the rows are
                                // written.
                                vendor.setServerId(vendor.getId());
                            }
                            // Writes all vendors in one transaction, replacing existing rows.
                            DaoManager.getSession().getVendorDao().insertOrReplaceInTx(mRemoteItems);
                            return true;
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // Reached when the array is absent, empty or fails to parse.
                return false;
            }

            @Override
            public void handleResult(boolean isSuccess)
            {
                // Refreshes on success and on failure alike; fillListView then shows the vendors
                // or, with mIsRequested set, the failure path.
                refreshListView();
            }
        });
    }

    /**
     * Posts the controller id and imports the downloaded file into the database through the
     * controller; the result handler does nothing afterwards.
     */
    private void downloadController(final Controller controller) {
        RequestProgressDialog requestDlg = new RequestProgressDialog(mActivity, R.string.request_controller);
        requestDlg.addParam("CONTROLLERID", controller.getId() + "");
        requestDlg.addParam("TOKEN", RCFusion.TOKEN);
        requestDlg.startPost(RCFusion.getServerURL(RequestControllerWebUrl), new DefaultRequestCallback()
        {
            @Override
            public boolean handleDownload(File file)
            {
                return controller.importToDatabase(file);
            }

            @Override
            public void handleResult(boolean isSuccess)
            {
            }
        });

    }

    /**
     * The shorter list is treated as the pattern: both waveform features must contain one another
     * in that direction, then each sample must be close to the aligned remote sample.
     */
    private boolean isMatch(List<Integer> local, List<Integer> remote) {
        Log.d("远程的数据  =" + JSON.toJSONString(remote));
        int localSize = local.size();
        int remoteSize = remote.size();
        // Swaps the arguments so local is never longer than remote; with equal sizes no further
        // swap happens.
        if (localSize > remoteSize) return isMatch(remote, local);

        String localFeature = RCFusion.getWaveFeature(local);
        String remoteFeature = RCFusion.getWaveFeature(remote);

        Log.d("--------------------------------------------------");
        Log.d(localFeature);
        Log.d(remoteFeature);

        // Rejects early when the remote feature does not contain the local one, so indexOf below
        // never returns -1.
        if (! remoteFeature.contains(localFeature)) return false;
        int offset = remoteFeature.indexOf(localFeature);
        for(int i = 0; i< localSize; i++)
            if (Math.abs(local.get(i) - remote.get(i + offset)) > (local.get(i) / 5)) return false;
        return true;
    }

    /**
     * The controller's match key keeps its waveform as a JSON integer array; a missing key or any
     * parse or comparison exception counts as no match.
     */
    private boolean isMatch(Controller controller, List<Integer> local) {
        Key key = controller.getMatchKey();
        if (key == null) return false;
        try{
            return isMatch(local, JSON.parseArray(key.getInfraredWav(), Integer.class));
        }catch(Exception ex) {
            return false;
        }
    }

    /**
     * Starts learning with this page as listener, so the captured signal comes back through
     * onExecute.
     */
    private void sendLearnRequest() {
        ToneVoiceChannel toneVoiceChannel = new ToneVoiceChannel();
        toneVoiceChannel.setListener(WebVendorListPage.this);
        toneVoiceChannel.showProgress(mActivity, "正在学习模式...", "正在学习,请将其他遥控器对准设备并且学习");
        toneVoiceChannel.execute(0);

    }

    /**
     * A null learnedWave fetches every controller of the product for the auto-match dialog. Otherwise
     * only controllers whose match key fits the learned waveform are kept.
     */
    private void requestControllerList(final List<Integer> learnedWave) {
        // The progress prompt tells the plain fetch apart from the learned-waveform search.
        int promptId = learnedWave == null ? R.string.request_controller_list : R.string.request_controller_learn_list;

        RequestProgressDialog reqDlg = new RequestProgressDialog(mActivity, promptId);
        reqDlg.addParam("PRODUCTID", String.valueOf(mProduct.getServerId()));
        reqDlg.addParam("TOKEN", RCFusion.TOKEN);
        reqDlg.startPost(RCFusion.getServerURL(RequestControllerListWebUrl), new DefaultRequestCallback()
        {
            @Override
            public boolean handleResponse(JSONObject response)
            {
                try
                {
                    JSONArray jsonArray = response.getJSONArray("response");
                    if (jsonArray != null)
                    {
                        List<Controller> controllerList = JSON.parseArray(jsonArray.toString(), Controller.class);
                        Log.d("学习到的数据  =" + JSON.toJSONString(learnedWave));

                        // Cleared before parsing so results from an earlier auto-match or learn
                        // run never mix with this one.
                        mControllers.clear();
                        if (!RCFusion.isEmpty(controllerList)) {
                            mControllers.addAll(controllerList);

                            Iterator<Controller> iter = mControllers.iterator();
                            while(iter.hasNext()) {
                                Controller controller = iter.next();
                                // Copies server fields into the ones the list and dialogs read:
                                // model as name, id as server id, mkey as match key, and the
                                // air-conditioner flag derived from the type code.
                                controller.setName(controller.getModel());
                                controller.setServerId(controller.getId());
                                controller.setMatchKey(controller.getMkey());
                                controller.setAir(AirCondition.isAirCondition(controller.getTypeCode()));
                                if (learnedWave != null) {
                                    // Removing through the iterator keeps the loop valid while the
                                    // list shrinks; without a learned wave, nothing is removed.
                                    if (!isMatch(controller, learnedWave)) iter.remove();
                                }
                            }
                        }

                        // Success needs at least one controller left after filtering.
                        return !RCFusion.isEmpty(mControllers);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            public void handleResult(boolean isSuccess)
            {
                if(isSuccess) {
                    if(learnedWave == null) {
                        // Plain auto-match: the user steps through every fetched controller and
                        // confirms the one the appliance responds to.
                        final AutoMatchDialog autoMatchDlg = new AutoMatchDialog(mActivity, mControllers);
                        autoMatchDlg.setCancelText(WebVendorListPage.this.getPromptText());
                        autoMatchDlg.setOnResultListener(new FullScreenDialog.onResultListener() {
                            @Override
                            public void onResult(boolean isOkButton) {
                                if (isOkButton) {
                                    int index = autoMatchDlg.getCurrentIndex();
                                    Log.d("选择下载" + index + "/" + mControllers.size());

                                    // Bounds check, since the dialog index may fall outside
                                    // mControllers; the controller is downloaded only when the
                                    // index is valid.
                                    if (index >= 0 && index < mControllers.size()) {
                                        downloadController(mControllers.get(index));
                                    }
                                }
                            }
                        });

                        autoMatchDlg.show();
                    } else {
                        if(RCFusion.isEmpty(mControllers)) {
                            Log.d("找到符合条件的 :  0");
                        }else {
                            // Learned match: announces the number of matches and opens a
                            // controller page over the filtered list.
                            SpeakManager.getInstance().speakPriorityDefault("匹配到" + mControllers.size() + "条遥控器");
                            mActivity.enter(new WebControllerListPage(mActivity, mControllers));
                            // Returns early so the refresh below is skipped once a new page has
                            // been entered.
                            return;
                        }
                    }
                } else if(learnedWave != null) {
                    // Spoken only for a failed learned search; a failed plain fetch just
                    // refreshes.
                    RCFusion.syncTTS("没有识别到符合您遥控器特征的红外码.");
                }
                refreshListView();

            }
        });
    }

    @Override
    public void onExecute(RaidCommandTask task) {
        // A null response means the task failed, and its message is shown instead.
        byte[] response = task.getResponse();
        if(response == null) {
            RCFusion.toast(mActivity, task.getMessage());
            return;
        }

        switch(task.getCommand()) {
            // -122 is the only command handled; all other commands are ignored.
            case -122:
                // A null packet means learning failed, and both the success and failure cases get
                // a toast.
                byte[] sampleRate = VoiceProtocol.buildSampleRatePacket(response);
                RCFusion.toast(mActivity, "学习 " + (sampleRate != null ? "成功" : "失败"));
                if(sampleRate == null) return;

                // The converted waveform becomes learnedWave, which switches requestControllerList
                // into filtering mode.
                List<Integer> learnedWave = Key.convertRawToWav(sampleRate);
                requestControllerList(learnedWave);
                break;
        }
    }
}
