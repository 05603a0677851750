/*
 * Parses an APK archive on disk without installing it and records its package name, version and
 * icon. create builds the object and runs parseInfo once, so every field is settled by the time
 * the caller gets it. parseInfo calls the hidden PackageParser by reflection to get the archive's
 * ApplicationInfo, opens the archive's resources through a fresh AssetManager to load the icon and
 * label, and then asks PackageManager for the version fields. Any exception is printed and
 * swallowed, so a failed parse leaves the fields at null or zero and is not reported to the
 * caller.
 */
package apk.parse;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ApkFile {
	private Context context;
	private File file;
	private long length;
	private String versionName;
	private int versionCode;
    private String packageName;
    private Drawable icon;
    
    private ApkFile(Context context,String path){
    	this.context=context;
    	this.file=new File(path);
    	// The size is read once here; File.length gives 0 for a missing file, and the value is not
    	// refreshed after delete.
    	this.length=file.length();
    }
    
    public static ApkFile create(Context context,String path){
    	ApkFile result=new ApkFile(context,path);
    	result.parseInfo();
    	return result;
    }
    
    private void parseInfo(){
    	try {
			Class<?>packageParserClass = Class.forName("android.content.pm.PackageParser");
			Method method=null;
			Object packageParser=null;
			Object[]arguments=null;
			Constructor<?> constructor=null;
			try{
				// Whether a constructor taking a path string exists decides which parsePackage
				// overload is used below; its absence is expected, not an error.
				constructor=packageParserClass.getConstructor(new Class[] { String.class });
			}catch(NoSuchMethodException e){
				// no String constructor: the no-argument parser is used below
			}
			// Path-constructor branch: uses the four-argument parsePackage with default display
			// metrics and flags 0.
			if(constructor!=null){
				arguments= new Object[] { file.getPath() };
				packageParser = constructor.newInstance(arguments);
				DisplayMetrics metrics=new DisplayMetrics();
	            metrics.setToDefaults();
	            method = packageParserClass.getDeclaredMethod("parsePackage",new Class[] { File.class,String.class, DisplayMetrics.class, int.class });
	            arguments = new Object[] { file,file.getPath(), metrics, 0 };
			}else{
				// Fallback branch: a no-argument parser with the two-argument parsePackage, also
				// with flags 0.
				constructor=packageParserClass.getConstructor(new Class[] { });
				packageParser=constructor.newInstance();
				method = packageParserClass.getDeclaredMethod("parsePackage",new Class[] { File.class,int.class });
		        arguments = new Object[] { file, 0 };
			}
            // A null result ends parsing early, leaving every field at its default.
            Object packageObj = method.invoke(packageParser, arguments);
            if (packageObj == null)return;
            Field field_applicationInfo = packageObj.getClass().getDeclaredField("applicationInfo");
            if (field_applicationInfo.get(packageObj) == null)return;
            ApplicationInfo ai=(ApplicationInfo) field_applicationInfo.get(packageObj);            
            Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");
            Object assetMag = assetMagCls.newInstance();
            try {
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", new Class[] { String.class });
            // Registering the archive's path lets the resource ids in its ApplicationInfo resolve
            // against the archive's own resources rather than the host app's.
            assetMag_addAssetPathMtd.invoke(assetMag, file.getPath());
            Resources res=context.getResources();
            // The host app's display metrics and configuration are reused, so the icon drawable is
            // picked for the current device's density.
            Resources resource=Resources.class.getConstructor(new Class[] { assetMag.getClass(), res.getDisplayMetrics().getClass(), res.getConfiguration().getClass() }).newInstance(
					new Object[] { assetMag, res.getDisplayMetrics(), res.getConfiguration() });
            PackageManager packageManager=context.getPackageManager();
            String packageName=null;
            String versionName=null;
            int versionCode=0;
            Drawable icon=null;
            String application=null;
            if(ai==null)return;
            int id=ai.icon;
            // A resource id of 0 means the archive declares no icon.
            if (id != 0) {
                icon = resource.getDrawable(id);
            }
            id=ai.labelRes;
            // A label resource is read from the archive; otherwise loadLabel is tried, and an
            // empty label falls back to the file name.
            if(id!=0){
            	application= resource.getText(id).toString();
            }else{
            	String appName = ai.loadLabel(packageManager).toString();
                if(appName == null||"".equals(appName)){
                	application=file.getName();
                }else{
                	application=appName;
                }
            }
            packageName=ai.packageName;
            // Only the version fields are read from this result; if it is null they stay null and
            // 0.
            PackageInfo packageInfo=packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if(packageInfo!=null){
                versionName=packageInfo.versionName;
                versionCode=packageInfo.versionCode;
            }
            // The fields are assigned together only after every step above has passed, so an
            // exception earlier leaves all four unset.
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode= versionCode;
            this.icon=icon;
            } finally {
                ((AssetManager) assetMag).close();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
   

	public void delete() {
		// The result of the deletion is ignored, and the parsed fields and length are kept.
		file.delete();
	}

	public String getPackageName() {
		return packageName;
	}

	public long getLength() {
		return length;
	}
}
