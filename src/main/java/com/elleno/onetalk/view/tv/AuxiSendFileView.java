/*
 * Builds an overlay for picking files from local storage and a mounted USB volume, then returns
 * the choice to the host page or hands a save request to another component. onLoad reads the
 * extras, and initView then assembles a header (a title or tab strip plus close and send buttons)
 * above a ViewPager; render builds each page. Each page has an optional breadcrumb path bar and a
 * FileAdapter list, and all pages share mSelectList. When code is -1 the view instead picks a USB
 * destination folder and broadcasts the save request. onShow registers a media mount receiver that
 * adds or removes the USB page, and destroy unregisters it.
 */
package com.elleno.onetalk.view.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeUi;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;
import com.elleno.view.WebCoreMock;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * send-file-view
 */
public class AuxiSendFileView implements AuxiPort, AuxiPost, OnShowEvent, CoreFree, View.OnClickListener, BaseQuickAdapter.OnItemClickListener, ViewPager.OnPageChangeListener {

    /**
     * When the extra "code" equals this value, the view only chooses a destination folder on a USB
     * volume, and the send button broadcasts a save request instead of returning selected files.
     */
    public static final int CODE_EXTERNAL_PROVIDER = -1;

    private static final String TAG = "AuxiSendFileView";

    private CoreActivity main;
    private CoreModal srcModal;
    private String title;
    /**
     * Besides -1, the value 244 turns on multi-select, the "(n/max)" send label, copying of USB
     * files into the cache, and the "file_charles" reply attribute; any other value gives single
     * selection.
     */
    private int code;
    /**
     * Upper bound on selected files; onItemClick enforces it only when it is non-zero, so 0 means
     * no limit.
     */
    private int max;

    /**
     * Root of the mounted USB volume, or empty/null when none; it decides whether a second tab and
     * page exist, and which selected paths must be copied before sending.
     */
    private String mExternalPath;
    private String mLocalPath;
    private String mBtnText;

    private PlusAlertDialog mNewFolderDialog;

    private TextView tvSend;
    private TextView tvNewFolder;
    /**
     * Breadcrumb row of the page most recently built with a path bar; entries carry their
     * directory in the tag and are separated by " / " TextViews.
     */
    private LinearLayout mCategoryLayout;

    /**
     * Files chosen across all pages; every FileAdapter reads it to draw check states, and the
     * unmount handler prunes entries under the removed volume.
     */
    private List<File> mSelectList;
    private ViewPager mPager;
    private ViewPagerAdapter mPageAdapter;
    private AuxiLiveBlockView.TabAdapter mTabAdapter;

    private BroadcastReceiver mReceiver;

    private boolean isExternalProvider;

    /**
     * Source paths from the "files" extra, forwarded unchanged as "src_files" in the save
     * broadcast.
     */
    private String[] mFiles;

    /**
     * Every field is read before initView, because the header and pager decide on tabs, pages and
     * mode from title, code, mLocalPath and mExternalPath.
     */
    @Override
    public View onLoad(Object agency, int width, int height, JsonModal extra) {
        srcModal = new CoreModal(agency);
        main = srcModal.getMain();
        title = extra.optString("text");
        code = extra.optInt("code");
        isExternalProvider = code == CODE_EXTERNAL_PROVIDER;
        max = extra.optInt("max");
        mLocalPath = extra.optString("localPath");
        mBtnText = extra.optString("btnText", "发送");

        // mFiles is filled only when a "files" entry exists; otherwise it stays null and the
        // broadcast carries null for "src_files".
        if (extra.asModal("files") != null) {
            mFiles = (String[]) extra.toArray(String.class);
            extra.pop();
        }
        mSelectList = new ArrayList<>();

        AuxiLayout layout = new AuxiLayout(main);
        layout.setClickable(true);
        mExternalPath = PlusUtil.getExternalPath(main);
        initView(layout);
        layout.setAgency(this);
        return layout;
    }

    /**
     * The dimmed root holds a panel placed below the bar height: a header 58 scaled units tall,
     * and below it the pager filling the rest.
     */
    private void initView(AuxiLayout layout) {
        layout.setBackgroundColor(main.getResColor(R.color.alert_shadow));
        LinearLayout container = new LinearLayout(layout.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundResource(R.drawable.power_menu_bg);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        container.addView(initHeader(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, srcModal.getScaledSize(58)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = srcModal.getScaledSize(6);
        container.addView(initList(), params);

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params1.topMargin = main.getResDimensionPixelSize(R.dimen.plus_bar_height);
        layout.addView(container, params1);
    }

    /**
     * Without a title the header shows a tab strip; the USB tab is added only when mExternalPath
     * is non-empty, so tab indices match the pages initList adds. With a title, mTabAdapter stays
     * null and later tab updates are skipped.
     */
    private View initHeader() {
        View header = srcModal.getScaledLayout(R.layout.as_scope);
        if (TextUtils.isEmpty(title)) {
            header.findViewById(R.id.send_file_title).setVisibility(View.GONE);

            RecyclerView rv = new RecyclerView(header.getContext());
            rv.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            RecyclerView.ItemAnimator itemAnimator = rv.getItemAnimator();
            itemAnimator.setChangeDuration(0);
            rv.setNestedScrollingEnabled(false);

            int maxWidth = srcModal.getScaledSize(48);
            rv.addItemDecoration(new AuxiLiveBlockView.SpacesItemDecoration(maxWidth));
            LinearLayoutManager layoutManager = new LinearLayoutManager(rv.getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rv.setLayoutManager(layoutManager);

            List<String> titles = new ArrayList<>();
            titles.add("本地文件");
            if (!TextUtils.isEmpty(mExternalPath)) {
                titles.add("U盘");
            }

            mTabAdapter = new AuxiLiveBlockView.TabAdapter(titles);
            mTabAdapter.setOnItemClickListener(this);
            rv.setAdapter(mTabAdapter);

            ViewGroup parent = (ViewGroup) header;
            parent.addView(rv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        } else {
            TextView tvtitle = header.findViewById(R.id.send_file_title);
            tvtitle.setText(title);
        }

        header.findViewById(R.id.delPanel).setOnClickListener(this);
        tvSend = header.findViewById(R.id.controlPanel);
        tvSend.setTextColor(main.getResources().getColorStateList(R.color.enable_text));
        // Starts disabled with zero selections and sets the button label.
        setSendStyle(0);
        tvSend.setOnClickListener(this);
        return header;
    }

    /**
     * Destination mode gets one page rendered with a null path and no page listener, since it has
     * no tabs. Otherwise page 0 is either Downloads, listed recursively as a flat file list
     * without a path bar, or the given local path with a browsable breadcrumb. Page 1 is the USB
     * root when one is mounted.
     */
    private View initList() {
        mPager = new ViewPager(main);
        mPageAdapter = new ViewPagerAdapter();
        if (isExternalProvider) {
            mPageAdapter.addView(render(null, true));
            mPager.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        } else {
            if (TextUtils.isEmpty(mLocalPath)) {
                File filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                mPageAdapter.addView(render(filePath.getAbsolutePath(), false));
            } else {
                mPageAdapter.addView(render(mLocalPath, true));
            }
            if (!TextUtils.isEmpty(mExternalPath)) {
                mPageAdapter.addView(render(mExternalPath, true));
            }
            mPager.addOnPageChangeListener(this);
        }
        mPager.setAdapter(mPageAdapter);
        return mPager;
    }

    /**
     * Page children are, in order: path bar, then in destination mode the volume chooser, then the
     * file list. Other handlers rely on the list being the last child and, in destination mode, on
     * the chooser being child 1.
     */
    private View render(String localPath, boolean inPager) {
        LinearLayout container = new LinearLayout(main);
        container.setOrientation(LinearLayout.VERTICAL);
        // side padding of 20% of the screen width
        double width = main.getScreenWidth();
        // For example, a screen 1920 px wide gets 384 px of padding on each side.
        int margin = (int) (width * 0.2);
        container.setPadding(margin, 0, margin, 0);

        if (inPager) {
            LinearLayout pathBar = new LinearLayout(container.getContext());
            pathBar.setOrientation(LinearLayout.HORIZONTAL);
            pathBar.setGravity(Gravity.CENTER_VERTICAL);
            HorizontalScrollView scrollView = new HorizontalScrollView(container.getContext());
            scrollView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            scrollView.setHorizontalScrollBarEnabled(false);
            mCategoryLayout = new LinearLayout(scrollView.getContext());
            mCategoryLayout.setOrientation(LinearLayout.HORIZONTAL);
            mCategoryLayout.setGravity(Gravity.CENTER_VERTICAL);
            scrollView.addView(mCategoryLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Weight 1 lets the breadcrumb take the width left over beside the new-folder button.
            pathBar.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            if (isExternalProvider) {
                tvNewFolder = new TextView(container.getContext());
                tvNewFolder.setGravity(Gravity.CENTER);
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(4);
                bg.setColor(Color.parseColor("#3A5470"));
                tvNewFolder.setBackground(bg);
                tvNewFolder.setVisibility(View.GONE);
                tvNewFolder.setTextColor(Color.WHITE);
                tvNewFolder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvNewFolder.setText("新建文件夹");
                tvNewFolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is built once and reused; its dismiss listener clears the
                        // typed name for the next opening.
                        if (mNewFolderDialog == null) {
                            final EditText editText = new EditText(main);
                            editText.setGravity(Gravity.CENTER_VERTICAL);
                            GradientDrawable bg = new GradientDrawable();
                            bg.setCornerRadius(6);
                            bg.setColor(Color.parseColor("#0C43C8FF"));
                            editText.setBackground(bg);
                            editText.setHintTextColor(Color.parseColor("#455463"));
                            editText.setHint("请输入文件夹名称");
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                            editText.setTextColor(Color.WHITE);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = WebCoreMock.getGlobalSize(20);
                            params.rightMargin = params.leftMargin;
                            editText.setLayoutParams(params);

                            mNewFolderDialog = AssistUtil.buildDialog(main)
                                    .setTitle("新建文件夹 ")
                                    .setView(editText)
                                    .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String newFolderName = editText.getText().toString();
                                            if (TextUtils.isEmpty(newFolderName)) {
                                                CommonUtil.toast("请输入文件夹名称", Toast.LENGTH_SHORT, Gravity.CENTER);
                                                return;
                                            }
                                            // The target is the tag of the last breadcrumb entry,
                                            // i.e. the directory currently shown. The root entry
                                            // has a null tag until a volume is chosen, so nothing
                                            // is created then.
                                            TextView tvNewFolderPath = (TextView) mCategoryLayout.getChildAt(mCategoryLayout.getChildCount() - 1);
                                            if (tvNewFolderPath.getTag() != null) {
                                                String newFolderPath = String.valueOf(tvNewFolderPath.getTag());
                                                File newFolder = new File(newFolderPath, newFolderName);
                                                // An already existing folder and a failed mkdirs
                                                // both end in the failure toast.
                                                if (!newFolder.exists() && newFolder.mkdirs()) {
                                                    // In this mode the pager holds a single page; its
                                                    // last child, the file list, is refilled with the
                                                    // parent directory so the new folder shows up.
                                                    LinearLayout rootLayout = (LinearLayout) mPager.getChildAt(mPager.getCurrentItem());
                                                    RecyclerView rv = (RecyclerView) rootLayout.getChildAt(rootLayout.getChildCount() - 1);
                                                    BaseQuickAdapter adapter = (BaseQuickAdapter) rv.getAdapter();
                                                    adapter.setNewData(listFilesInDir(newFolderPath, false));
                                                } else {
                                                    CommonUtil.toast("创建失败", Toast.LENGTH_SHORT, Gravity.CENTER);
                                                }
                                            }
                                        }
                                    }).setNegativeButton("取消", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            editText.setText(null);
                                        }
                                    }).create();
                        }
                        mNewFolderDialog.show();
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WebCoreMock.getGlobalSize(114), WebCoreMock.getGlobalSize(32));
                params.leftMargin = WebCoreMock.getGlobalSize(12);
                pathBar.addView(tvNewFolder, params);
                // The root entry is tagged null; clicking it later takes addPathText's handler
                // down the path that restores the volume chooser.
                addPathText(mCategoryLayout, "请选择你需要保存到的U盘", true, null);
            } else {
                // Outside destination mode the root entry shows the full path and is tagged with
                // that same path.
                addPathText(mCategoryLayout, localPath, true);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = srcModal.getScaledSize(6);
            container.addView(pathBar, params);
        }

        RecyclerView rv = new RecyclerView(main);
        // In destination mode send is enabled at once but stays invisible until a volume is
        // chosen.
        if (isExternalProvider) {
            tvSend.setEnabled(true);
            tvSend.setVisibility(View.INVISIBLE);
            // Each entry has the form "name@path": split[0] is the display name and the last split
            // piece is the directory, e.g. "Disk@/mnt/usb" gives "Disk" and "/mnt/usb".
            List<String> extKotlinProvider = PlusUtil.getAllExternalPath(main);
            View ext = renderExternalRoot(extKotlinProvider);
            if (ext != null) {
                container.addView(ext, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // With exactly one volume the chooser is skipped. It is hidden, the root
                // breadcrumb is renamed and tagged with the volume path, and localPath is replaced
                // so the list below opens that volume directly. With several volumes the list
                // stays hidden until a row is tapped.
                if (extKotlinProvider.size() == 1) {
                    ext.setVisibility(View.GONE);
                    String[] split = extKotlinProvider.get(0).split("@");
                    String extName = split[0];
                    localPath = split[split.length - 1];
                    if (mCategoryLayout != null && mCategoryLayout.getChildCount() > 0) {
                        TextView tvExt = (TextView) mCategoryLayout.getChildAt(0);
                        tvExt.setText(extName);
                        tvExt.setTag(localPath);
                    }
                    if (tvNewFolder != null) {
                        tvNewFolder.setVisibility(View.VISIBLE);
                    }
                    tvSend.setVisibility(View.VISIBLE);
                } else {
                    rv.setVisibility(View.GONE);
                }
            }
        }
        rv.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        rv.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(rv.getContext());
        rv.setLayoutManager(layoutManager);
        // Pages without a path bar list recursively; pages with one list only direct children.
        FileAdapter adapter = new FileAdapter(listFilesInDir(localPath, !inPager));
        adapter.bindToRecyclerView(rv);
        View empty = srcModal.getScaledLayout(R.layout.as_circle);
        TextView tvInfo = empty.findViewById(R.id.delIcon);
        tvInfo.setText("暂无文件");
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        tvInfo.setTextColor(0xFF8A9CAF);
        adapter.setEmptyView(empty);
        adapter.setOnItemClickListener(this);
        rv.setAdapter(adapter);
        // The list's tag holds this page's breadcrumb, so onItemClick extends the right page's
        // path bar. A null tag makes addPathText return early.
        rv.setTag(inPager ? mCategoryLayout : null);
        container.addView(rv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    /**
     * With no paths a "no USB found" message view is returned in place of rows. Otherwise the row
     * container's tag holds the same list object, and handleExternalProvider removes entries from
     * it in step with rows, keeping indices aligned.
     */
    private View renderExternalRoot(List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            View empty = srcModal.getScaledLayout(R.layout.as_circle);
            TextView tvInfo = empty.findViewById(R.id.delIcon);
            tvInfo.setText("未识别到U盘");
            tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
            tvInfo.setTextColor(0xFF8A9CAF);
            return empty;
        }
        LinearLayout linear = new LinearLayout(main);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setTag(paths);
        for (String path : paths) {
            String[] split = path.split("@");
            View view = srcModal.getScaledLayout(R.layout.get_time);
            view.setTag(split);
            ((ImageView)view.findViewById(R.id.det)).setImageResource(R.drawable.cloud_folder_other);
            ((TextView) view.findViewById(R.id.TextSettingName)).setText(split[0]);
            view.findViewById(R.id.cancel).setBackgroundResource(R.drawable.arrow_right);
            // Hides the chooser, renames the root entry, and appends a breadcrumb entry for the
            // volume tagged with its path. It then reveals and refills the file list (the page's
            // last child) and shows the new-folder and send buttons.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) {
                        return;
                    }
                    String[] split = (String[]) v.getTag();
                    String extName = split[0];
                    String localPath = split[split.length - 1];
                    ViewGroup parent = (ViewGroup) v.getParent();
                    parent.setVisibility(View.GONE);
                    if (mCategoryLayout.getChildCount() > 0) {
                        TextView tvRoot = (TextView) mCategoryLayout.getChildAt(0);
                        tvRoot.setText("U盘列表");
                    }
                    addPathText(mCategoryLayout, extName, false, localPath);
                    ViewGroup rootLayout = (ViewGroup) parent.getParent();
                    RecyclerView rv = (RecyclerView) rootLayout.getChildAt(rootLayout.getChildCount() - 1);
                    rv.setVisibility(View.VISIBLE);
                    BaseQuickAdapter adapter = (BaseQuickAdapter) rv.getAdapter();
                    adapter.setNewData(listFilesInDir(localPath, false));
                    if (tvNewFolder != null) {
                        tvNewFolder.setVisibility(View.VISIBLE);
                    }
                    tvSend.setVisibility(View.VISIBLE);
                }
            });
            linear.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WebCoreMock.getGlobalSize(64)));
        }
        return linear;
    }

    /**
     * A null or empty path maps to a null File, which yields a null list and therefore the
     * adapter's empty view.
     */
    private List<File> listFilesInDir(String dir, boolean showDir) {
        return listFilesInDir(TextUtils.isEmpty(dir) ? null : new File(dir), showDir);
    }

    /**
     * When showDir is true the result is the recursive file-only list, without directories. When
     * false it is the direct children, folders included. It is null whenever dir is not an
     * existing directory.
     */
    private List<File> listFilesInDir(File dir, boolean showDir) {
        List<File> files = null;
        if (showDir) {
            files = listFilesInDir(dir);
        } else if (isDir(dir)) {
            files = new ArrayList<>();
            File[] listFiles = dir.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                Collections.addAll(files, listFiles);
            }
        }
        if (files != null) {
            // directories first, then newest first
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    int falg1 = o1.isDirectory() ? 1 : 0;
                    int falg2 = o2.isDirectory() ? 1 : 0;
                    if (falg1 == falg2) {
                        long time1 = o1.lastModified();
                        long time2 = o2.lastModified();
                        return Long.compare(time2, time1);
                    }
                    // If o1 is a directory and o2 a file, this gives 0 - 1 = -1, so the directory
                    // sorts first.
                    return falg2 - falg1;
                }
            });
        }
        return files;
    }

    /**
     * Descends into every subdirectory and collects only plain files. An unreadable directory
     * whose listFiles returns null contributes an empty list.
     */
    private List<File> listFilesInDir(File dir) {
        if (isDir(dir)) {
            List<File> files = new ArrayList<>();
            File[] listFiles = dir.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File ff : listFiles) {
                    if (ff.isDirectory()) {
                        files.addAll(listFilesInDir(ff));
                    } else {
                        files.add(ff);
                    }
                }
            }
            return files;
        }
        return null;
    }

    private boolean isDir(File file) {
        return file != null && file.exists() && file.isDirectory();
    }

    /**
     * The button is enabled only with at least one selection. For code 244 the label shows count
     * over max, e.g. 2 selected with max 9 gives "发送(2/9)"; other codes set the plain label once,
     * when it is still empty.
     */
    private void setSendStyle(int size) {
        tvSend.setEnabled(size > 0);
        if (code == 244) {
            tvSend.setText(String.format("%s(%d/%d)", mBtnText, size, max));
        }
        if (TextUtils.isEmpty(tvSend.getText())) {
            tvSend.setText(mBtnText);
        }
    }

    private void addPathText(final LinearLayout linear, String txt, boolean isRoot) {
        addPathText(linear, txt, isRoot, txt);
    }

    /**
     * Adding a non-root entry re-enables the previous last entry so it becomes clickable, then
     * appends a separator. The new entry starts disabled because it is the current directory, and
     * a non-root entry shows only the text after the last "/".
     */
    private void addPathText(final LinearLayout linear, final String txt, boolean isRoot, final String path) {
        if (linear == null) {
            return;
        }
        if (!isRoot) {
            TextView tvTmp = (TextView) linear.getChildAt(linear.getChildCount() - 1);
            tvTmp.setEnabled(true);
            tvTmp = new TextView(linear.getContext());
            tvTmp.setText(String.format(" %s ", File.separator));
            tvTmp.setTextColor(Color.DKGRAY);
            tvTmp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            linear.addView(tvTmp);
        }
        final TextView tvPath = new TextView(linear.getContext());
        tvPath.setTag(path);
        int size = srcModal.getScaledSize(3);
        tvPath.setPadding(size, size, size, size);
        tvPath.setTextColor(main.getResources().getColorStateList(R.color.enable_text));
        tvPath.setEnabled(false);
        tvPath.setSingleLine(true);
        tvPath.setEllipsize(TextUtils.TruncateAt.END);
        tvPath.setMaxWidth(srcModal.getScaledSize(isExternalProvider ? 300 : 136));
        tvPath.setText(isRoot ? txt : txt.substring(txt.lastIndexOf("/") + 1));
        tvPath.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        tvPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every child after the clicked entry while keeping index 0. For example,
                // in [root, " / ", "DCIM", " / ", "Camera"], clicking "DCIM" removes indices 4 and
                // 3.
                int index = linear.getChildCount() - 1;
                for (; index > 0; index--) {
                    View child = linear.getChildAt(index);
                    if (child == v) {
                        break;
                    }
                    linear.removeViewAt(index);
                }
                String childPath = null;
                if (v.getTag() != null) {
                    childPath = String.valueOf(v.getTag());
                }
                v.setEnabled(false);
                LinearLayout childLayout = (LinearLayout) mPager.getChildAt(mPager.getCurrentItem());
                RecyclerView rv = (RecyclerView) childLayout.getChildAt(childLayout.getChildCount() - 1);
                BaseQuickAdapter adapter = (BaseQuickAdapter) rv.getAdapter();
                adapter.setNewData(listFilesInDir(childPath, false));
                // A null path in destination mode means the root was clicked. That case restores
                // the original label, shows the chooser (child 1), and hides the list, send and
                // new-folder buttons.
                if (childPath == null && isExternalProvider) {
                    tvSend.setVisibility(View.INVISIBLE);
                    if (tvNewFolder != null) {
                        tvNewFolder.setVisibility(View.GONE);
                    }
                    tvPath.setText(txt);
                    childLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    rv.setVisibility(View.GONE);
                }
            }
        });
        linear.addView(tvPath);

        // The scroll is delayed 100 ms so the new entry is laid out before scrolling to the right
        // end; linear's parent is the HorizontalScrollView.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                HorizontalScrollView scroll = (HorizontalScrollView) linear.getParent();
                scroll.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delPanel:
                // Closing finishes the activity in destination mode; otherwise it closes the top
                // layer and posts null to the host.
                if (isExternalProvider) {
                    main.finish();
                } else {
                    FixUtil.closeTop(main);
                    post(null);
                }
                break;
            case R.id.controlPanel:
                if (isExternalProvider) {
                    // The destination is the tag of the last breadcrumb entry, i.e. the folder
                    // currently shown.
                    if (mCategoryLayout != null && mCategoryLayout.getChildCount() > 0) {
                        TextView tvCurPath = (TextView) mCategoryLayout.getChildAt(mCategoryLayout.getChildCount() - 1);
                        Intent intent = new Intent("com.elleno.onetalk.ACTION_SAVE_MEDIA");
                        intent.putExtra("dst_path", String.valueOf(tvCurPath.getTag()));
                        intent.putExtra("src_files", mFiles);
                        main.sendBroadcast(intent);
                        main.finish();
                    }
                } else {
                    List<File> list = mSelectList;
                    if (list.isEmpty()) {
                        CommonUtil.toast("请选择文件");
                    } else {
                        handleFiles(list);
                    }
                }
                break;
        }
    }

    /**
     * Shows the blocking loader, builds the result off the UI thread, and posts it back on the UI
     * thread. Paths are joined with tabs, e.g. "/sdcard/Download/a.pdf" and a USB file give
     * "/sdcard/Download/a.pdf\t<cache copy path>".
     */
    private void handleFiles(final List<File> list) {
        showLoading();
        TaskDispatcher.push(new TaskSafeUi() {

            boolean success = true;
            String data;

            @Override
            public boolean onBackground() {
                StringBuilder builder = new StringBuilder();
                if (code == 244) {
                    for (int i = 0; i < list.size(); i++) {
                        File file = list.get(i);
                        String path = file.getAbsolutePath();
                        // Files under the USB root are copied into the cache and the copy's path
                        // is sent; the first failed copy stops the loop and marks the send as
                        // failed.
                        if (mExternalPath != null && path.startsWith(mExternalPath)) {
                            File dst = new File(AssistUtil.getCachePath(main, file.getName()));
                            success = copyExtFile(file, dst);

                            if (!success) {
                                break;
                            }
                            path = dst.getAbsolutePath();
                        }
                        if (builder.length() > 0) {
                            builder.append("\t");
                        }
                        builder.append(path);
                    }
                } else {//单选，只回传第一个文件
                    File file = list.get(0);
                    builder.append(file.getAbsolutePath());
                }
                data = builder.toString();
                return true;
            }

            @Override
            public boolean onForeground() {
                hideLoading();
                // The result is posted only when the host layout still exists and every copy
                // succeeded.
                if (main != null && main.baseLayout != null && success) {
                    FixUtil.closeTop(main);
                    post(data);
                } else {
                    CommonUtil.toast("发送失败");
                }
                return false;
            }
        });
    }

    /**
     * Built once on first use; it cannot be cancelled, so the user cannot dismiss it while files
     * are copied.
     */
    private AlertDialog mLoadingDialog;

    private void showLoading() {
        int size = srcModal.getScaledSize(160);
        if (mLoadingDialog == null) {
            LinearLayout llLoading = new LinearLayout(main);
            llLoading.setMinimumWidth(size);
            llLoading.setMinimumHeight(size);
            llLoading.setOrientation(LinearLayout.VERTICAL);
            llLoading.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(main.getResColor(R.color.alert_shadow));
            bg.setCornerRadius(srcModal.getScaledSize(24));
            llLoading.setBackground(bg);

            ProgressBar pb = new ProgressBar(main);
            pb.setIndeterminate(true);
            Drawable drawable = main.getResDrawable(R.drawable.loading_ring);
            pb.setIndeterminateDrawable(drawable);
            int size2 = srcModal.getScaledSize(56);
            llLoading.addView(pb, new LinearLayout.LayoutParams(size2, size2));

            TextView tvMsg = new TextView(main);
            tvMsg.setTextColor(Color.WHITE);
            tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvMsg.setText("请稍后...");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = srcModal.getScaledSize(24);
            llLoading.addView(tvMsg, params);

            mLoadingDialog = AssistUtil.newCompactBuilder(AssistUtil.newCompactTheme(main))
                    .setView(llLoading)
                    .setCancelable(false)
                    .create();
        }
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();

            // The window size and background are set after show() and sized to the same scaled
            // square as the panel; the transparent background lets the rounded panel show.
            Window dialogWindow = mLoadingDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setLayout(size, size);
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }

    private void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private boolean copyExtFile(File src, File dst) {
        return PlusUtil.copyFile(src, dst, false);
    }

    /**
     * The host receives the tab-joined paths, or null on close, under "file_charles" for code 244
     * and "file_chooser" otherwise.
     */
    private void post(String fileUri) {
        String attr = code == 244 ? "file_charles" : "file_chooser";
        main.baseLayout.postToFront(fileUri, attr);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof AuxiLiveBlockView.TabAdapter) {
            // The pager moves only when changeTab reports true.
            if (((AuxiLiveBlockView.TabAdapter) adapter).changeTab(position)) {
                mPager.setCurrentItem(position);
            }
        } else if (adapter instanceof FileAdapter) {
            FileAdapter fileAdapter = (FileAdapter) adapter;
            File file = fileAdapter.getItem(position);
            if (file.isDirectory()) {
                // Tapping a folder extends the breadcrumb of the list's own page and shows its
                // direct children.
                addPathText((LinearLayout) adapter.getRecyclerView().getTag(), file.getAbsolutePath(), false);
                adapter.setNewData(listFilesInDir(file.getAbsolutePath(), false));
            } else {
                // Once max is reached, unselected files are refused but selected ones can still be
                // toggled off. With max 3 and 3 chosen, tapping a fourth file does nothing.
                if (!fileAdapter.isSelected(position) && max != 0 && mSelectList.size() >= max) {
                    return;
                }
                fileAdapter.selectFile(position);
                setSendStyle(mSelectList.size());
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the tab highlight in step with swipes.
     */
    @Override
    public void onPageSelected(int position) {
        if (mTabAdapter != null) {
            mTabAdapter.changeTab(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Media broadcasts carry file URIs, so the filter needs the "file" scheme to match; destroy
     * unregisters this same receiver.
     */
    @Override
    public void onShow(View layout) {
        mReceiver = getMediaReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addDataScheme("file");
        main.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void destroy() {
        main.unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver getMediaReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                String dataString = intent.getDataString();
                if (dataString.startsWith("file://")) {
                    dataString = dataString.substring(7);
                }
                if (isExternalProvider) {
                    handleExternalProvider(action, dataString);
                    return;
                }
                if (TextUtils.equals(action, Intent.ACTION_MEDIA_MOUNTED)) {
                    // Only one USB page is kept: it is added only while the local page is the only
                    // page. The tab, if any, and the page are added together so their indices stay
                    // aligned.
                    if (mPageAdapter.getCount() <= 1) {
                        mExternalPath = dataString;
                        if (mTabAdapter != null) {
                            mTabAdapter.addData("U盘");
                        }
                        mPageAdapter.addView(render(mExternalPath, true));
                        mPageAdapter.notifyDataSetChanged();
                    }
                } else if (TextUtils.equals(action, Intent.ACTION_MEDIA_UNMOUNTED)) {
                    // Only unplugging the volume shown as the second page matters. Selections
                    // under it are dropped, then the tab and the last page are removed together.
                    if (TextUtils.equals(dataString, mExternalPath)) {
                        int lastIndex = mPageAdapter.getCount() - 1;
                        if (lastIndex > 0) {
                            // clear
                            if (!mSelectList.isEmpty()) {
                                for (Iterator<File> iterator = mSelectList.iterator(); iterator.hasNext(); ) {
                                    File file = iterator.next();
                                    if (file.getAbsolutePath().startsWith(dataString)) {
                                        iterator.remove();
                                    }
                                }
                                setSendStyle(mSelectList.size());
                            }
                            if (mTabAdapter != null) {
                                mTabAdapter.remove(lastIndex);
                            }
                            mPageAdapter.removeViewAtIndex(lastIndex);
                            mPageAdapter.notifyDataSetChanged();
                            mExternalPath = null;
                        }
                    }
                }
            }

            // Only unmount is handled. Child 1 of the page is the chooser, whose tag holds the
            // volume list. An unknown path is ignored, and removing the last volume closes the
            // activity.
            private void handleExternalProvider(String action, String dataString) {
                if (TextUtils.equals(action, Intent.ACTION_MEDIA_UNMOUNTED)) {
                    LinearLayout linear = (LinearLayout) mPager.getChildAt(mPager.getCurrentItem());
                    final LinearLayout rootLayout = (LinearLayout) linear.getChildAt(1);
                    if (rootLayout == null || rootLayout.getTag() == null) {
                        return;
                    }
                    final List<String> paths = (List<String>) rootLayout.getTag();
                    int index = 0;
                    for (; index < paths.size(); index++) {
                        String[] split = paths.get(index).split("@");
                        String local = split[split.length - 1];
                        if (TextUtils.equals(local, dataString)) {
                            String title = split[0];
                            String toast = String.format("%s已拔出", title);
                            CommonUtil.toast(toast);
                            break;
                        }
                    }
                    if (index >= paths.size()) {
                        return;
                    }
                    paths.remove(index);
                    if (paths.isEmpty()) {//需要关闭页面
                        main.finish();
                        return;
                    }
                    // 清空目录分类
                    boolean needClick = false;
                    // The breadcrumb is [root, " / ", volume, ...], so index 2 is the chosen
                    // volume; if that volume was unplugged, the root is clicked afterwards to
                    // return to the chooser.
                    if (mCategoryLayout.getChildCount() > 2) {
                        TextView category = (TextView) mCategoryLayout.getChildAt(2);
                        if (category.getTag() != null && TextUtils.equals(String.valueOf(category.getTag()), dataString)) {
                            needClick = true;
                        }
                    }
                    // 清空目录列表
                    final JsonModal modal = new JsonModal(false);
                    modal.put("position", index);
                    modal.put("flag", needClick);
                    // Position and flag travel in a JsonModal into a posted runnable, which
                    // removes the row matching the removed list entry.
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            rootLayout.removeViewAt(modal.optInt("position"));
                            if (modal.optBoolean("flag") && mCategoryLayout.getChildCount() > 0) {
                                mCategoryLayout.getChildAt(0).performClick();
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onMessage(View layout, String msg, String sign) {

    }

    /**
     * Directory rows show a folder icon and arrow. File rows show an icon for the MIME type
     * guessed from the name, plus a checkbox mirroring mSelectList that is hidden in destination
     * mode.
     */
    class FileAdapter extends BaseQuickAdapter<File, BaseViewHolder> {

        public FileAdapter(List<File> data) {
            super(R.layout.get_time, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, File item) {
            if (item.isDirectory()) {
                helper
                        .setImageResource(R.id.det, R.drawable.cloud_folder)
                        .setText(R.id.TextSettingName, item.getName())
                        .setBackgroundRes(R.id.cancel, R.drawable.arrow_right)
                        .setVisible(R.id.cancel, true);
            } else {
                String type = URLConnection.guessContentTypeFromName(item.getName());
                helper.setImageResource(R.id.det, AuxiPreviewFilePage.getIconResId(type))
                        .setText(R.id.TextSettingName, item.getName())
                        .setBackgroundRes(R.id.cancel, R.drawable.check_box_bg)
                        .setChecked(R.id.cancel, mSelectList.contains(item))
                        .setVisible(R.id.cancel, !isExternalProvider);
            }
        }

        /**
         * Every reload scrolls back to the top, so a newly opened directory starts at its first
         * row.
         */
        @Override
        public void setNewData(List<File> data) {
            super.setNewData(data);
            if (getRecyclerView() != null) {
                getRecyclerView().scrollToPosition(0);
            }
        }

        /**
         * The first selection is simply added, and code 244 toggles membership. In single mode
         * tapping the chosen file does nothing; a different file replaces it, and the old row is
         * refreshed only if it is in this adapter's data (index -1 otherwise).
         */
        public void selectFile(int position) {
            File file = getItem(position);
            if (mSelectList.isEmpty()) {
                mSelectList.add(file);
            } else {
                boolean contains = mSelectList.contains(file);
                if (code == 244) {
                    // 多选
                    if (contains) {
                        mSelectList.remove(file);
                    } else {
                        mSelectList.add(file);
                    }
                } else {
                    if (contains) {
                        return;
                    }
                    // 单选，先取消之前的选择
                    File del = mSelectList.remove(0);
                    int index = getData().indexOf(del);
                    if (index >= 0) {
                        notifyItemChanged(index);
                    }
                    mSelectList.add(file);
                }
            }
            notifyItemChanged(position);
        }

        /**
         * Uses the shared list, so a file chosen on another page also reports as selected.
         */
        public boolean isSelected(int position) {
            File file = getItem(position);
            return mSelectList.contains(file);

        }
    }
}
