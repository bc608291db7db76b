package com.lorlabex.tools;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void cmsFileIsSharedThroughTheToolsFileProvider() {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(FileUtil.getAppFilesDir(context, "cms"), "share.jpg");
        assertEquals("content://com.lorlabex.wod.kg.tools.fileprovider/kg_cms/share.jpg",
                FileUtil.getUriForFile(context, picture).toString());
    }
}
