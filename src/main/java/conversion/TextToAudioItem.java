package conversion;

import android.app.Activity;
import android.os.Handler;

import app.telrolix.data.TelroLixEntity;

import com.elvator.telrolix.enums.TelroLixStatus;

import data.TaskItem;

/**
 * 任务列表中的一项：说明是任务状态，正在转换时带进度，完成时带音频时长。
 */
public class TextToAudioItem extends TaskItem {
	private long progress;

	public TextToAudioItem(Activity activity, Handler handler, TelroLixEntity entity) {
		super(activity, handler, entity);
		this.progress = entity.progress;
	}

	public void updateProgress(long progress) {
		this.progress = progress;
	}

	public String getDes() {
		TelroLixStatus status = entity.status;
		if (status == TelroLixStatus.RUNNING) {
			return status.getName() + progress + "%";
		} else if (entity.remark != null && (status == TelroLixStatus.SUCCESS || status == TelroLixStatus.FAILED)) {
			return status.getName() + "," + entity.remark;
		}
		return status.getName();
	}

	@Override
	protected String getDescription() {
		return getDes();
	}
}
