/*
 * Lets the user shoot or choose an image, copies it into an app-owned file and passes that file's
 * path to ForwardActivity. A click starts either a camera capture or a gallery pick, and
 * onActivityResult then tells three request codes apart: a FORWARD result decides whether to
 * close, a cancelled capture removes the empty gallery row it made, and a successful photo is
 * copied and forwarded. cameraUri links the click to its result, so it must be set before a
 * TAKE_PHOTO result is handled.
 */
package com.peldevia.wei;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldevia.wei.manager.ForegroundChecker;
import com.peldevia.wei.util.FileUtils;

import java.io.IOException;

/**
 * Take a photo or pick one from the album, copy it to an app file and hand its path to
 * ForwardActivity ("path"). A sent photo closes this screen; backing out of ForwardActivity
 * returns here for another choice.
 */
public class CamAlbumActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Distinct request codes let onActivityResult tell the camera, the gallery and the
     * ForwardActivity round trip apart.
     */
    private static final int TAKE_PHOTO = 1;
    private static final int PICK_IMAGE = 2;
    private static final int FORWARD = 3;

    /**
     * Gallery entry made for the camera to write into; read again when TAKE_PHOTO returns, either
     * to copy it or to delete it.
     */
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_dialog);
        findViewById(R.id.cameraBtn).setOnClickListener(this);
        findViewById(R.id.albumBtn).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        ForegroundChecker.getInstance().onResume(getClass());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        ForegroundChecker.getInstance().onPause(getClass());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cameraBtn:
                // The camera writes into a new gallery entry, which is copied on return.
                cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(camera, TAKE_PHOTO);
                break;
            case R.id.albumBtn:
                Intent album = new Intent(Intent.ACTION_PICK);
                album.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(album, PICK_IMAGE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FORWARD is checked before the generic result test: RESULT_OK there means the photo was
        // sent, anything else keeps this screen open for another choice.
        if (requestCode == FORWARD) {
            if (resultCode == RESULT_OK) finish();
            return;
        }
        if (resultCode != RESULT_OK) {
            // A cancelled capture leaves behind the empty row inserted in onClick, so it is
            // deleted; a cancelled pick made no row.
            if (requestCode == TAKE_PHOTO) getContentResolver().delete(cameraUri, null, null);
            return;
        }
        try {
            // Camera results are read from the saved cameraUri because EXTRA_OUTPUT was set on the
            // capture intent; album results carry the picked Uri in data.
            String path = FileUtils.copyToAppFile(this, "photo_", requestCode == TAKE_PHOTO ? cameraUri : data.getData());
            Intent forward = new Intent(this, ForwardActivity.class);
            forward.putExtra("path", path);
            startActivityForResult(forward, FORWARD);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.fail_upload, Toast.LENGTH_LONG).show();
        }
    }
}
