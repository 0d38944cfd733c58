/*
 * Shows a language picker: names come from a string-array resource, the saved or locale-derived
 * choice is marked with a flag, and the confirm button is enabled only while a different row is
 * selected. Row taps go from LanguageViewHolder through the activity's shared OnItemClickListener,
 * which records pendingIndex and redraws the list. Confirming stores pendingIndex through
 * LanguageUtil, starts MainActivity in a cleared new task, then kills the current process.
 * detectDefaultLanguage must run before the adapter receives languageIndex.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.dvr.LanguageUtil;
import app.dvr.Logger;
import app.gallery.OnItemClickListener;

import com.cc.hongqi.smartdvr.R;

import java.util.Locale;

public class LanguageActivity extends AppCompatActivity implements View.OnClickListener {
    private LanguageAdapter adapter = null;
    private RecyclerView recyclerView;
    private Button sureButton;

    private String[] languages = null;
    /**
     * -1 means no saved choice; detectDefaultLanguage replaces it with a locale-based index.
     */
    private int languageIndex = -1;
    /**
     * Written only by row taps; confirm can only be pressed once a tap has set it to a value
     * different from languageIndex.
     */
    private int pendingIndex = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        languages = getResources().getStringArray(R.array.array_language);
        languageIndex = LanguageUtil.getLanguage(this);

        // Must precede adapter.setSelectedIndex below, otherwise a -1 index would leave no row
        // flagged.
        detectDefaultLanguage();

        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.language_setting));
        ((ImageButton) findViewById(R.id.left_btn)).setOnClickListener(this);

        sureButton = findViewById(R.id.btn_sure);
        sureButton.setOnClickListener(this);

        sureButton.setVisibility(View.VISIBLE);
        // Stays disabled until a row other than the current language is tapped.
        sureButton.setEnabled(false);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new LanguageAdapter(languages);
        adapter.setClickListener(itemClickListener);
        adapter.setSelectedIndex(languageIndex);
        recyclerView.setAdapter(adapter);

    }

    // Without a saved choice, pick the index from the system locale; 1 is the fallback
    public final void detectDefaultLanguage() {
        // Matching uses contains on the language code, e.g. a "de" locale gives 3, while "en" or
        // any unlisted code keeps 1.
        if (languageIndex == -1) {
            String lang = Locale.getDefault().getLanguage();
            Logger.info("Language default:" + lang);
            languageIndex = 1;
            if (lang.contains("zh")) languageIndex = 0;
            else if (lang.contains("fr")) languageIndex = 2;
            else if (lang.contains("de")) languageIndex = 3;
            else if (lang.contains("es")) languageIndex = 4;
            else if (lang.contains("it")) languageIndex = 5;
        }
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            Logger.info("mOnItemClickListener position:" + position);
            // Tapping back onto the current language disables confirm again: with languageIndex 2,
            // tapping 4 enables it and tapping 2 disables it.
            if (position == languageIndex) {
                sureButton.setEnabled(false);
            } else {
                sureButton.setEnabled(true);
            }

            pendingIndex = position;
            adapter.setSelectedIndex(position);
            // A full refresh is needed so the previously flagged row is rebound and hides its
            // flag.
            adapter.notifyDataSetChanged();

        }
    };

    /**
     * Declared with the raw adapter type, so onBindViewHolder casts to LanguageViewHolder.
     */
    private static class LanguageAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater = null;
        private int selectedIndex = 0;
        private String[] languages = null;
        private OnItemClickListener clickListener;

        LanguageAdapter(String[] items) {
            languages = items;
        }

        @Override
        public int getItemCount() {
            // A null array shows an empty list instead of failing.
            return languages == null ? 0 : languages.length;
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            // Inflated once from the first parent's context and reused for every row.
            if (inflater == null)
                inflater = LayoutInflater.from(viewGroup.getContext());

            View view = inflater.inflate(R.layout.item_language, viewGroup, false);
            LanguageViewHolder holder = new LanguageViewHolder(view);
            // The listener is copied into each holder at creation, so setClickListener must be
            // called before the RecyclerView creates holders, as onCreate does before setAdapter.
            holder.clickListener = clickListener;
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindRow((LanguageViewHolder) viewHolder, position);
        }

        void bindRow(LanguageViewHolder viewHolder, int position) {
            // The divider is hidden only on the last row; with six languages, position 5 gets
            // none.
            viewHolder.bind(languages[position], position == selectedIndex, position != languages.length - 1);
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
        }

        public void setClickListener(OnItemClickListener listener) {
            clickListener = listener;
        }
    }

    private static class LanguageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView flagImage;
        private View divider;
        private TextView label;
        private OnItemClickListener clickListener;

        LanguageViewHolder(View view) {
            super(view);
            flagImage = view.findViewById(R.id.img_flag);
            divider = view.findViewById(R.id.line);
            label = view.findViewById(R.id.txt);
            view.setOnClickListener(this);
        }

        void bind(String name, boolean isSelected, boolean lineVisibility) {
            label.setText(name);
            // INVISIBLE rather than GONE keeps the flag's space so labels do not shift between
            // selected and unselected rows.
            if (isSelected) flagImage.setVisibility(View.VISIBLE);
            else flagImage.setVisibility(View.INVISIBLE);

            if (lineVisibility) divider.setVisibility(View.VISIBLE);
            else divider.setVisibility(View.INVISIBLE);
        }

        public void onClick(View view) {
            // Reports the holder's current adapter position, so the index follows the row even
            // after recycling.
            if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
        }
    }

    /**
     * Back and the toolbar's left button both leave without saving pendingIndex.
     */
    private void closeActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_btn:
                closeActivity();
                break;
            case R.id.btn_sure:
                Logger.info("Lang select:" + pendingIndex);
                LanguageUtil.setLanguage(this, pendingIndex);
                Intent intent = new Intent(this, MainActivity.class);
                // Clearing the task makes MainActivity the only activity in a fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                // After starting MainActivity the process ends itself, so nothing of the current
                // process state carries over.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                break;
        }
    }
}
