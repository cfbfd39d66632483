/*
 * Lists the languages known to MultipleLanguagesManager, highlights the one currently saved, and
 * asks for confirmation before switching on a tap. Confirming saves the chosen code, marks a
 * language change, clears the application state and reboots the app through BaseActivity. After
 * each tap, a one-second guard ignores further taps. Swiping right pops back, as on the other
 * setting screens.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import java.util.List;

import jp.co.mk_group.mkportal.R;

public class LanguageSettingFragment extends CustomizableFragment {
    private MultipleLanguagesManager _multipleLanguagesManager;

    /**
     * Tap guard, set on the first tap and cleared one second later by a delayed runnable, so rapid
     * taps within that window raise at most one dialog.
     */
    boolean hasClickeded;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ListView root = new ListView(getActivity());

        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());

        // アイテムクリック時を処理している
        root.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (hasClickeded == false) {
                    // The adapter item at the tapped position is the language to switch to.
                    hasClickeded = true;

                    // 言語変更を処理する
                    setUpNewLanguageMode(((MultipleLanguagesManager.MultipleLanguages)((ListView)parent).getAdapter().getItem(position)));

                    // Handler() binds to the current thread's looper, which is the UI thread
                    // inside onItemClick, so the reset runs there.
                    Handler hidPropertyHandler = new Handler();
                    hidPropertyHandler.postDelayed(new Runnable() {
                        public void run() {
                            hasClickeded  = false;
                        }
                    }, 1000); // 1000ms待ち
                }
            }
        });

        final CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
        if (header != null) {
            // The title comes from the arguments' "languages" entry.
            header.setTitleText(getArguments().getString("languages"));
        }

        // リスト作成
        LanguageSettingAdapter adapter = new LanguageSettingAdapter((BaseActivity)getActivity(), R.layout.contents_language_setting_item);

        // アダプターをListViewにセット
        root.setDivider(null);
        // Dividers are removed entirely, and the selector drawable gives rows their press
        // feedback.
        root.setDividerHeight(0);
        root.setSelector(R.drawable.list_item_selector);
        root.setAdapter(adapter);

        this.setTitleOverwrite(false);

        root.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
            @Override
            public void onSwipeRight() {
                final BaseActivity baseActivity = (BaseActivity)getActivity();
                baseActivity.performSwipeRightPopBack();
            }

            @Override
            public void onSwipeLeft(){
            }
        });

        return root;
    }

    /**
     * 新しい言語モードをセットする.
     *
     * @param newLangInfo 新しい言語
     */
    private void setUpNewLanguageMode(final MultipleLanguagesManager.MultipleLanguages newLangInfo) {
        // The manager's current suffix is compared with the tapped code; tapping the active
        // language returns without showing a dialog.
        final String                            currentlyLanguagesSuffix    = _multipleLanguagesManager.getLanguagesSuffix();
        final String                            transitionLanguagesSuffix   = newLangInfo.getLangCd();
        final BaseActivity                      activity                    = (BaseActivity)getActivity();

        // 現在と同じ言語が選択された場合
        // 選択の変更なしとして処理する
        if (currentlyLanguagesSuffix.equals(transitionLanguagesSuffix)) {
            return;
        }

        // AlertDialogを作成するインスタンスを取得
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The dialog text is the manager's message resource for language_change; because the
        // dialog is cancelable, the back button dismisses it with no change, as No does.
        builder.setMessage(_multipleLanguagesManager.getMessageResource("language_change"));

        // AlertDialogをキャンセルする場合
        // 「戻る」ボタンによるキャンセルを処理する
        builder.setCancelable(true);

        // 「Yes」ボタンタップ時の処理
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // ダイアログを閉じる
                dialog.dismiss();

                // 言語変更
                final ApplicationStateManager appStateManager = ApplicationStateManager.getInstance(activity);
                // The new code and the change flag are saved first, then the stored application
                // state is cleared and the app is restarted.
                appStateManager.saveApplicationLanguageCode(transitionLanguagesSuffix);
                appStateManager.saveIsLanguageChange();

                // アプリケーションの状態をクリアして再起動する
                appStateManager.clearApplicationState();

                activity.rebootApplication();
            }
        });

        // 「No」ボタンタップ時の処理
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ダイアログを閉じる
                dialog.dismiss();
            }
        });

        // AlertDialogの表示
        builder.show();
    }

    /**
     * Adapter over the manager's language list. Colors and the current language code are read once
     * at construction, so the highlight reflects the code saved in ApplicationStateManager at that
     * moment.
     */
    private class LanguageSettingAdapter extends BaseAdapter {
        private List<MultipleLanguagesManager.MultipleLanguages> _languagesInfo = null;
        private int     _textColor;
        private int     _bgColor;
        private String  _langCode;
        private int     _layout;
        private BaseActivity _baseActivity;

        public LanguageSettingAdapter(BaseActivity baseActivity, int layout) {
            MultipleLanguagesManager multipleLanguagesManager = MultipleLanguagesManager.getInstance(baseActivity);
            _languagesInfo = multipleLanguagesManager.getLanguagesInfoList();

            ConfigurationManager configurationManager = ConfigurationManager.getInstance(baseActivity);

            this._textColor = configurationManager.getColor("default_contents_sub_text_color", 0xFF000000);
            this._bgColor = configurationManager.getColor("default_contents_text_background_color", 0xFFFFFFFF);

            this._langCode = ApplicationStateManager.getInstance(baseActivity).getApplicationLanguageCode();

            _baseActivity = baseActivity;
            _layout = layout;
        }

        @Override
        public int getCount() {
            return _languagesInfo.size();
        }

        @Override
        public MultipleLanguagesManager.MultipleLanguages getItem(int position) {
            return _languagesInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used, and every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated once and its TextView is cached in a ViewHolder tag; recycled
            // rows reuse that holder.
            if (convertView == null) {

                // リスト行のビューを作成
                LayoutInflater inflater = (LayoutInflater)_baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(_layout, parent, false);

                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.lang_name);
                holder.text.setTextColor(_textColor);
                holder.text.setBackgroundColor(_bgColor);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            MultipleLanguagesManager.MultipleLanguages languageInfo = _languagesInfo.get(position);
            holder.text.setText(languageInfo.getLangDispName());

            // 現在適用されている言語はハイライトで表示
            if (_langCode.equals(languageInfo.getLangCd())) {
                // The row matching the saved code swaps its text and background colors; the else
                // branch restores normal colors because a recycled row may still carry the
                // highlight.
                holder.text.setTextColor(_bgColor);
                holder.text.setBackgroundColor(_textColor);
            }
            else {
                holder.text.setTextColor(_textColor);
                holder.text.setBackgroundColor(_bgColor);
            }

            return convertView;
        }

        class ViewHolder {
            TextView    text;

        }
    }
}
