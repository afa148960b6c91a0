/*
 * Activity shown as a title-less dialog that displays a tips icon and closes itself when the
 * confirm button is tapped. The no-title feature is requested before setContentView, since Android
 * rejects window feature requests once content has been set.
 */
package com.renvatec.nomedia.act;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.image.ViewUtils;

import com.renvatec.nomedia.R;

public class MediaUpdateDialog
        extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.act_media_dialog_layout);

        ImageView iconView = findViewById(R.id.ic_view);
        iconView.setImageDrawable(ViewUtils.getTipsDrawable(this));

        findViewById(R.id.get_it).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
