/*
 * Shows, in a grid, the thumbnails of MediaStore images whose file path contains a fixed folder
 * name, and lets the user pick several of them. On Android 6.0 and later onCreate checks
 * permission first, and loadGridImagesView fills the grid either right away or from
 * onRequestPermissionsResult once access is granted; a refusal closes the activity. A long press
 * starts multi-choice action mode, where each check redraws the grid and ending the mode copies
 * the checked positions into mSelectedIds.
 */
package com.melvodex.yamato.slideshowclock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ImageSelectActivity extends Activity {
    /**
     * Matched as a substring of each image's DATA path in loadGridImagesView.
     */
    private final String SC_FOLDER_NAME = "SCImages";
    /**
     * Copy of the grid's checked positions, written only when action mode ends; null until the
     * first selection session finishes.
     */
    private SparseBooleanArray mSelectedIds;
    private GridView mGrdImgList;
    private static final int REQUEST_GALLERY = 0;
    private Button mBtnGoBack;
    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult, which
     * ignores any other code.
     */
    private final int REQUEST_PERMISSION = 10;
    /** Android 13 (API 33) replaced storage reading with READ_MEDIA_IMAGES, as MainActivity asks. */
    private final String READ_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageselector);

        // 画面遷移ボタン
        mBtnGoBack = findViewById(R.id.btnGoBack);
        // Closes the screen. The button is hidden while action mode is active and shown again when
        // the mode ends.
        mBtnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 画像一覧取得
        mGrdImgList = findViewById(R.id.gridImageList);

        // フォルダにアクセスするので、ここでパーミッションを必要に応じて必須とする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If access is already granted this loads the grid at once; otherwise loading waits
            // for onRequestPermissionsResult. The choice mode below is set on the grid in either
            // case.
            checkPermission();
        } else {
            // 6.0未満ならすぐに処理を始める。
            loadGridImagesView();
        }

        // 選択モードにする
        mGrdImgList.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        // 選択変更時の処理
        mGrdImgList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // (1)アクションモードが立ち上がった際に呼び出される。
            // デフォルトのtrueを指定。
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true lets action mode start; no menu items are inflated, so the mode
                // has no action items.
                return true;
            }

            // (2)アクションモードが表示された際に呼び出される。
            // trueを返す。
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // 表示中のTextViewを取得。
                TextView textView = findViewById(R.id.txtMessage);

                // TextViewの表示内容をセット。
                textView.setText("取り込む画像を選択し、\"←\"ボタンで決定）");

                // 決定ボタンを非表示にする
                mBtnGoBack.setVisibility(View.INVISIBLE);

                return true;
            }

            // (3)アイテムが選択された際に呼び出される。
            // 表示を更新する。
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // 表示をリフレッシュ
                BaseAdapter adapter = (ImageViewAdapter)mGrdImgList.getAdapter();
                // Redrawing makes getView read the checked positions again and recolor recycled
                // cells.
                adapter.notifyDataSetChanged();
            }

            // (4)アクションメニュー内のアイテムが選択された際に呼び出される。
            // trueを返す。
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // No menu items are added, so there is nothing to dispatch here; true reports any
                // click as handled.
                return true;
            }

            // (5)アクションモードが終了された際に呼び出される。
            // 選択状態を保存し、決定ボタンを再表示する。
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // 選択中の項目の位置情報を取得
                SparseBooleanArray checkedItems = mGrdImgList.getCheckedItemPositions();

                // 選択中の項目を保存
                ImageSelectActivity.this.mSelectedIds  = checkedItems.clone();

                // 決定ボタンの表示をもとに戻す
                mBtnGoBack.setVisibility(View.VISIBLE);
            }
        });
    }

    // イメージリストフォルダからグリッドビューにイメージをセットする処理
    private void loadGridImagesView() {
        // Holds one micro thumbnail per matching image in cursor order, so grid position n shows
        // the n-th match.
        ArrayList<Bitmap> arrThumbnails = new ArrayList<Bitmap>();
        try {
            ContentResolver resolver = getContentResolver();
            // managedQuery ties the cursor to this activity's lifecycle. With no selection or sort
            // order it returns all external images, and the projection puts DATA (the file path)
            // at index 1, which getString(1) relies on.
            Cursor cursor = managedQuery(    // 画像一覧調査
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT}, null, null, null);
            // On an empty result getCount is 0, so the loop below never reads the cursor.
            cursor.moveToFirst();

            for (int idx = 0; idx < cursor.getCount(); idx++ ) {
                String strPath = cursor.getString(1);
                // indexOf > 0 requires the folder name to start after the first character; for
                // example "/sdcard/SCImages/a.jpg" matches at index 8. A null path throws, and the
                // catch below ends loading.
                if (strPath.indexOf( SC_FOLDER_NAME ) > 0) {
                    // 取得したimage.idに該当するサムネイルbitmapを取得
                    Bitmap bmpThumb = MediaStore.Images.Thumbnails.getThumbnail(resolver,
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)),
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);

                    // サムネイルの一覧配列にセット
                    arrThumbnails.add(bmpThumb);
                }

                cursor.moveToNext() ;
            }
        } catch (Exception ex) {
            // Any failure returns before an adapter is set, so the grid stays empty instead of
            // showing a partial list.
            ex.printStackTrace();
            return;
        }

        // 横に並べるアイテム数を設定
        Point pointScreenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(pointScreenSize);
        // One column per 96 pixels of screen width, using integer division: for example 1080 / 96
        // = 11 columns. getView makes each cell 90 pixels wide.
        mGrdImgList.setNumColumns(pointScreenSize.x / 96);

        // アクダプター設定
        ImageViewAdapter adapter = new ImageViewAdapter(this, arrThumbnails);
        mGrdImgList.setAdapter(adapter);
    }

    /**
     * 外部ストレージ読み込みの許可がすでに与えられているか確認する
     * すでに与えられている場合は画像一覧の読み込みを開始する<br>
     * 与えられていない場合は許可のリクエスト処理にいく
     */
    public void checkPermission() {
        // 既に許可している
        if (FrameworkCalls.checkPermissionState(ImageSelectActivity.this,READ_PERMISSION) == PackageManager.PERMISSION_GRANTED){
            // Already granted, so the grid is filled immediately.
            loadGridImagesView();
        }
        // 拒否していた場合
        else{
            // Not granted yet, so the system dialog is requested and loading resumes in
            // onRequestPermissionsResult.
            requestReadPermission();
        }
    }

    /**
     * 許可を求めるポップアップを表示するメソッド<br>
     * 表示できない場合は結果が拒否で返り、onRequestPermissionsResultで終了する
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestReadPermission() {
        // The request is made whether or not a rationale should be shown, the first time too;
        // without one, only a note is logged.
        if (!shouldShowRequestPermissionRationale(READ_PERMISSION)) {
            Log.d("ImageSelectActivity","許可されないとアプリが実行できません");
        }
        // 許可を求める
        requestPermissions(
                new String[]{READ_PERMISSION},
                REQUEST_PERMISSION);
    }

    /**
     * 許可を求めるポップアップの結果を受け取るメソッド<br>
     * 許可された場合は画像一覧を読み込み、拒否された場合は終了する
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // 使用が許可された
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadGridImagesView();
                } else {
                    // それでも拒否だった場合の対応
                    Log.d("ImageSelectActivity","これ以上なにもできません");
                    finish();
                }
                break;
        }

    }

    // オーバライドされたViewAdapterクラス
    public class ImageViewAdapter extends BaseAdapter {
        /**
         * Context used to create each ImageView cell.
         */
        private Context mContext = null;
        private ArrayList<Bitmap> arrBitmap = null;
        private int resourceId;

        /**
         * Keeps the caller's list itself, so setItem changes the same list that loadGridImagesView
         * built.
         */
        public ImageViewAdapter(Context context, ArrayList<Bitmap> arrBitmap) {
            mContext = context;
            this.arrBitmap = arrBitmap;
        }

        // Adapterが管理しているデータの数を返します。
        public int getCount() {
            return arrBitmap.size();
        }

        // 指定された position (0オリジン)に位置する
        // データオブジェクト (Bitmap)を返します。
        public Object getItem(int position) {
            return arrBitmap.get(position);
        }

        // 指定された position (0オリジン)に位置する
        // データオブジェクト (Bitmap)を置き換えます。
        public Object setItem(int position, Bitmap bitmap) {
            // Returns the replaced bitmap, as ArrayList.set does. The grid shows the change only
            // after notifyDataSetChanged.
            return arrBitmap.set(position, bitmap);
        }

        // 指定された position (0オリジン)に位置する
        // データを View内に表示するメソッドです。
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView =null;
            // convertView は再利用されるリストアイテムのビューです。

            if (convertView == null) {
                // リストアイテムのイメージビューを生成します。
                imageView = new ImageView(mContext);

                // 表示イメージビューのサイズを決めます。
                imageView.setLayoutParams(new GridView.LayoutParams(90, 90));
                // CENTER_CROP fills the whole 90x90 cell and trims the longer side of the
                // thumbnail.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(1, 1, 1, 1);

            } else {
                // 再利用されたビューを使います
                imageView = (ImageView)convertView;

                // 選択されたアイテムの場合は、背景色を変える
                SparseBooleanArray checkedPositions = mGrdImgList.getCheckedItemPositions();

                // A checked cell gets a 6-pixel blue border from padding over a blue background;
                // an unchecked cell gets a 1-pixel white border.
                if (checkedPositions.get(position)) {
                    imageView.setBackgroundColor(Color.BLUE);
                    imageView.setPadding(6, 6, 6, 6);
                } else {
                    imageView.setBackgroundColor(Color.WHITE);
                    imageView.setPadding(1, 1, 1, 1);
                }
            }

            // リストアイテムに画像をセットします。
            imageView.setImageBitmap(arrBitmap.get(position));

            // リストアイテムを返します。
            return imageView;
        }

        // アイテムごとのリソースIDを返します。
        @Override
        public long getItemId(int position) {
            // ここは使用しないので、0を返しています。
            return 0;
        }
    }
}
