package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the name to save the timer's setup under, filled in with the last preset saved. OK
 * returns it as "name"; an existing name updates that preset.
 */
public class ZtPresetSave extends Activity {

	private EditText mName;

	private void onOk() {
		String name = mName.getText().toString().trim();
		if (name.length() == 0) {
			ZtUtil.showMessage(this, "请输入预设名称。");
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("name", name);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preset_save);
		setTitle("冥想定时器 - 保存预设");

		mName = (EditText) findViewById(R.id.ps_name);
		mName.setText(ZtUtil.getLastPreset());

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOk();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
