/*
 * Shows the current user's profile card with a QR code over the web core. onLoad fills name,
 * description and organisation from the account's user info, falling back to string resources,
 * then renders a QR code for the user's profile page with the avatar as its logo. Releasing a
 * touch calls the page's entry function with 0, and destroy frees both bitmaps and clears the
 * tint.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.AccountUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreView;

public class AuxiQRCodeDisplay implements AuxiPort, CoreFree, View.OnTouchListener {
	private WebCoreView core;
	private String entry;
	private Bitmap mQrBitmap;
	private Bitmap mLogoBitmap;

	public View onLoad(Object core, int w, int h, JsonModal mete) {
		this.core = core instanceof WebCoreView ? (WebCoreView)core : null;
		if (this.core == null)
			return null;
		// The shadow tint set here is cleared by setTintShadow(0) in destroy.
		AuxiLayout v = (AuxiLayout)this.core.getScaledLayout(R.layout.auxi_qrcode_display);
		this.core.setTintShadow(this.core.main.getResColor(R.color.alert_shadow));
		v.setAgency(this);
		this.entry = mete.getString("entry");
		CoreInfo info = this.core.main.getSetting();
		// 处理账户里的用户信息
		JsonModal ji = info.getUserInfo();
		String nickname = ji.optString("nickname", this.core.getResources().getString(R.string.qrcode_name));
		String description = ji.optString("description", this.core.getResources().getString(R.string.qrcode_description));
		String company = ji.optString("orgTitle", this.core.getResources().getString(R.string.qrcode_company));
		// 对各个视图进行相关的绑定
		v.setOnTouchListener(this);
		TextView nameTv = (TextView)v.findViewById(R.id.tv_name);
		TextView descriptionTv = (TextView)v.findViewById(R.id.tv_description);
		TextView companyTv = (TextView)v.findViewById(R.id.tv_company);
		ImageView avatarIv = (ImageView)v.findViewById(R.id.iv_qrcode);
		ImageView codeIv = (ImageView)v.findViewById(R.id.iv_avatar);
		nameTv.setText(nickname);
		descriptionTv.setText(description);
		companyTv.setText(company);
		// 生成相关的二维码图片
		this.mLogoBitmap = AccountUtil.loadAvatar(ji, 1);
		// Falls back to the bundled default avatar when the account yields none, so the QR code
		// still gets a logo.
		if (this.mLogoBitmap == null) {
			this.mLogoBitmap = BitmapFactory.decodeResource(this.core.getResources(), R.drawable.default_avatar_40dp);
		}
		// The encoded text is the base of the ajax URL, the profile page path and the user's uid.
		String code = LangUtil.getBaseUrl(info.getAjaxUrl()) + "/mobile/user-info.html?id=" + info.getUid();
		this.mQrBitmap = AssistUtil.createQRCodeWithLogo(this.core.getResources(), code,
		this.core.getResources().getDimensionPixelSize(R.dimen.qrcode_display_side), this.mLogoBitmap);
		// The view found by iv_avatar shows the logo bitmap and the one found by iv_qrcode shows
		// the QR code.
		codeIv.setImageBitmap(this.mLogoBitmap);
		avatarIv.setImageBitmap(this.mQrBitmap);
		return v;
	}

	/**
	 * Returns true for every event so the card consumes all touches; only ACTION_UP calls
	 * entry(0).
	 */
	public boolean onTouch(View p1, MotionEvent p2) {
		if (p2.getAction() == MotionEvent.ACTION_UP) {
			this.core.evalJavascript(String.format("%s(%s)", entry, 0));
		}
		return true;
	}
	public void destroy() {
		if (this.mQrBitmap != null) {
			this.mQrBitmap.recycle();
			this.mQrBitmap = null;
		}
		if (this.mLogoBitmap != null) {
			this.mLogoBitmap.recycle();
			this.mLogoBitmap = null;
		}
		this.core.setTintShadow(0);
	}
	/**
	 * Runs the "fix.layout" task with type "$t" and this class's simple name as the key.
	 */
	public static void layout(FixCoreView fix) {
		JsonModal func = new JsonModal(false);
		func.put("type", "$t");
		func.put("key", AuxiQRCodeDisplay.class.getSimpleName());
		AjwxUtil.runAjwxTask(fix, "fix.layout", func, null);
	}
}
