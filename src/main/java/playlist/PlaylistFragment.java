package playlist;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.music.entity.MainTypes;
import com.elvator.music.enumrate.GdMainType;
import com.elvator.music.enumrate.GdPartType;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.enumrate.YcMainType;
import com.elvator.music.qq.SongListFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 原创音乐基地歌单：先选大类，再选类别，进入该类别的歌单列表。
 */
public class PlaylistFragment extends CommonListFragment {
    /**
     * null while the main groups are listed.
     */
    private final GdMainType mainType;

    public PlaylistFragment(CommonListActivity activity) {
        this(activity, null);
    }

    private PlaylistFragment(CommonListActivity activity, GdMainType mainType) {
        super(activity);
        this.mainType = mainType;
    }

    @Override
    public void fillListView(List<BaseItem2> itemList) {
        if (mainType == null) {
            // The command id is the main group's ordinal.
            for (GdMainType type : GdMainType.values()) {
                itemList.add(new CommandItem(type.ordinal(), type.getDescription()));
            }
        } else {
            for (GdPartType partType : GdPartType.values()) {
                if (partType.getMainType() == mainType) {
                    itemList.add(new MainTypes(YcMainType.gd, mainType, partType, null));
                }
            }
        }
    }

    @Override
    public String getPromptText() {
        return mainType == null ? "歌单分类界面" : mainType.getDescription() + "歌单界面";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        mActivity.enter(new PlaylistFragment(mActivity, GdMainType.values()[item.cmdStrId]));
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        // The server lists the song lists of a category by its name; each row opens its songs.
        MainTypes type = (MainTypes) item;
        mActivity.enter(new SongListFragment(mActivity, type.getDesTitle(), type.getGd_p_type().name(), 1, OLMusicType.YCSingGdEnum));
    }
}
