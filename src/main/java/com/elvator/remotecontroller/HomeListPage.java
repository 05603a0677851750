/*
 * Builds and drives the home list on top of CommonList. fillListView adds entries in a fixed
 * order. First comes one toggle item per executable scene file whose name ends in the id of an
 * existing controller. Next come all controllers marked favourite in the database, then fixed
 * command entries, and last two test entries that appear only when RCFusion flags allow. Command
 * entries carry numeric ids that onCmdItemClicked maps to sub-pages, an activity or a cloud login,
 * while onDataItemClicked hands a tapped controller its own layout screen.
 */
package com.elvator.remotecontroller;

import android.content.Context;
import android.content.Intent;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.ControllerDao;
import com.elvator.remotecontroller.dao.DaoItem;
import com.elvator.remotecontroller.listui.AboutPage;
import com.elvator.remotecontroller.listui.LocalControllerListPage;
import com.elvator.remotecontroller.listui.PreferencePage;
import com.elvator.remotecontroller.listui.WebProductListPage;
import com.elvator.remotecontroller.syncv1.Syncv1Activity;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;

import de.greenrobot.dao.AbstractDao;

import database.DaoManager;

import java.io.File;
import java.util.List;

import de.greenrobot.dao.query.QueryBuilder;

/**
 * fillListView only appends to the list it is given and never clears it, so a caller that refills
 * must clear the list first, as MainActivity does.
 */
class HomeListPage extends CommonList {
    public HomeListPage(CommonListActivity act) {
        super(act);
    }

    /**
     * Returns the executable files in the "sences" directory under the app's internal files dir.
     * The directory is created first if missing, but the result can still be null if listing
     * fails, which fillListView checks.
     */
    private File[] listSenceFiles() {
        File senceDir = new File(mActivity.getFilesDir() + File.separator + "sences");
        if(!senceDir.exists()) {
            senceDir.mkdir();
        }
        // Only files whose executable bit is set for this process pass the filter; other files
        // stay in the directory and are simply not listed.
        return senceDir.listFiles((File pathname) -> {
            return isExecutableFile(pathname);
        });
    }

    private static boolean isExecutableFile(File file) {
        return file.canExecute();
    }

    @Override
    public void fillListView(List<BaseItem2> items) {
        // The same raw DAO resolves scene targets by primary key below and builds the favourites
        // query afterwards.
        AbstractDao controllerDao = DaoManager.getDaoSession().getControllerDao();

        File[] senceFiles = listSenceFiles();
        if (senceFiles != null) {
            for (File f : senceFiles) {
                // the file extension holds the id of the target controller
                String controllerId = f.getName().substring(f.getName().lastIndexOf(".") + 1);
                // Example: "bedroom.12" gives id 12 and label "bedroom", while "bedroom.x" fails
                // to parse, is logged and leaves id at 0.
                long id = 0L;
                try {
                    id = Long.parseLong(controllerId);
                } catch(Exception e) {
                    Log.e(controllerId);
                }

                // An id of 0, from a parse failure or a literal 0, can never match a controller,
                // so the file is deleted rather than checked again on every refill.
                if(id == 0L) {
                    f.delete();
                    continue;
                }

                Controller controller = (Controller) controllerDao.load(Long.parseLong(controllerId));
                // A well-formed id with no controller row is skipped but the file is kept, so the
                // item shows once a controller with that id exists.
                if (controller != null) {
                    String air_control_name = f.getName().substring(0, f.getName().lastIndexOf("."));
                    // Scene items use id 8 and their own click handler; every refill builds the
                    // label with the on-text (开启), so the toggle state is not kept across refills.
                    items.add(new CommandListItem(8, "开启 " + air_control_name, "目标空调:" + controller.getName(), "", new CommandListItem.OnClickedEvent() {
                        @Override
                        public void onClicked(CommandListItem item) {
                            // The label prefix is the toggle state: the on-text sends the file
                            // with true and switches the label to the off-text (关闭), and otherwise
                            // sends false and switches back; refreshModel redraws so the new label
                            // shows.
                            if(item.cmdStr.startsWith("开启")) {
                                controller.sendAirConditionFile(f, true);
                                item.cmdStr = "关闭 " + air_control_name;
                            } else {
                                controller.sendAirConditionFile(f, false);
                                item.cmdStr = "开启 " + air_control_name;
                            }

                            refreshModel();
                        }
                    }) {
                        @Override
                        public int getCommonIconId() {
                            // The black icon variant is chosen only for the LISTTOUCHFORMTHEME_1
                            // theme, and the check runs on each call, so a theme change applies at
                            // the next redraw.
                            if(ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                                return R.drawable.icon_air_sence_black;
                            } else {
                                return R.drawable.icon_air_sence;
                            }
                        }
                    });
                }
            }
        }

        // Favourites are listed after all scene items, in the query's default order.
        QueryBuilder qb = controllerDao.queryBuilder();
        qb.where(ControllerDao.Properties.Favourite.eq(Boolean.TRUE));
        List favoriteControllerList = qb.list();
        if (!RCFusion.isEmpty(favoriteControllerList)) {
            for (Object o : favoriteControllerList) {
                DaoItem c = (Controller) o;
                // The suffix is cleared on the same Controller object that onDataItemClicked later
                // receives when this row is tapped.
                c.setSuffix(null);
                items.add(c);
            }
        }
        // Fixed entries use the ids that onCmdItemClicked switches on: 1 add, 2 manage, 5
        // settings, 9 sync, 7 about.
        items.add(new CommandListItem(1, mActivity.getString(R.string.list_controller_add_remote), "", mActivity.getString(R.string.list_controller_add_remote_help)));
        items.add(new CommandListItem(2, mActivity.getString(R.string.list_controller_manager), "", mActivity.getString(R.string.list_controller_manager_help)));

        items.add(new CommandListItem(5, mActivity.getString(R.string.list_settings), "", mActivity.getString(R.string.list_settings_help)));

        items.add(new CommandListItem(9, mActivity.getString(R.string.item_sync)));

        items.add(new CommandListItem(7, mActivity.getString(R.string.list_about), "", mActivity.getString(R.string.list_about_help)));

        // Id 4 appears only when RCFusion.engine() is true, and id 6 only when zData() is also
        // true.
        if(RCFusion.engine()) {
            items.add(new CommandItem(4, mActivity.getString(R.string.list_device_test)));
            if(RCFusion.zData()) {
                items.add(new CommandItem(6, mActivity.getString(R.string.list_port_z)));
            }
        }
    }

    @Override
    public String getPromptText() {
        return "遥控器首页面,";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // Dispatches on the ids assigned in fillListView: 1, 2, 5 and 7 push list pages onto the
        // activity, and 4 starts EngineActivity.
        switch (item.cmdStrId) {
            case 1: {
                mActivity.enter(new WebProductListPage(mActivity));
                break;
            }
            case 2: {
                mActivity.enter(new LocalControllerListPage(mActivity, null));
                break;
            }

            case 5: {
                mActivity.enter(new PreferencePage(mActivity));
                break;
            }

            case 7: {
                mActivity.enter(new AboutPage(mActivity));
                break;
            }

            case 4: {
                Intent intent = new Intent(mActivity, EngineActivity.class);
                mActivity.startActivity(intent);
                break;
            }

            case 9: {
                // Id 9 logs in to the cloud first; postTask opens Syncv1Activity only for an
                // authResult of 200 and otherwise passes a non-empty msg to RCFusion.syncForceTTS.
                NewDAuth.getInstance().loginCloud(mActivity, mActivity.getPackageName(), new IDAuthTask() {
                    @Override
                    public int runAfter(Context context, AsyncTaskDialog atd, String result) {
                        return 200;
                    }

                    @Override
                    public void postTask(Context context, int authResult, String msg) {
                        if(authResult == 200) {
                            context.startActivity(new Intent(context, Syncv1Activity.class));
                        } else {
                            if(!RCFusion.isEmpty(msg)) {
                                RCFusion.syncForceTTS(msg);
                            }
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        // Only Controller rows react; any other data item is ignored.
        if(item instanceof Controller) {
            ((Controller) item).enterLayoutUI(mActivity);
        }
    }
}
