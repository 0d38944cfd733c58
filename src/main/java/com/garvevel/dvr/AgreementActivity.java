/*
 * Shows the consent screen shown before use: a welcome title containing the app name, an agreement
 * sentence whose terms and privacy phrases are tappable links, a list of three permission items,
 * and two buttons. Both links open WebViewActivity with a title and URL taken from string
 * resources. The left button returns RESULT_CANCELED; the right button writes false under
 * "isAgreement" in "myPref", returns RESULT_OK and finishes, so the caller learns the choice
 * through its activity result.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

import app.dvr.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 协议授权界面
 */
public class AgreementActivity extends AppCompatActivity {
    /**
     * Caches a row's two text views and is stored as the row's tag, so a recycled row skips the
     * findViewById calls.
     */
    public class ViewHolder {
        public TextView titleView, directionsView;
    }

    /**
     * Holds string and image resource ids for one permission row; the adapter reads only the two
     * string ids.
     */
    public class AuthorityItem {
        public int titleRes;
        public int directionsRes;
        public int iconRes;

        public AuthorityItem(int title, int directions, int icon) {
            titleRes = title;
            directionsRes = directions;
            iconRes = icon;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getDirectionsRes() {
            return directionsRes;
        }
    }

    public class AuthorityAdapter extends BaseAdapter {
        /**
         * Raw list; getView casts each element to AuthorityItem, so only AuthorityItem objects may
         * be put in it.
         */
        public List items;
        public LayoutInflater inflater;
        public Context context;

        public AuthorityAdapter(Context context, List data) {
            items = data;
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position as a boxed Integer rather than the list element.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and given a holder only when ListView has no recycled view to
            // offer; otherwise the holder comes from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_agreement, null);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.text_name);
                holder.directionsView = convertView.findViewById(R.id.text_li);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Text is set on every bind, because a recycled row still shows the previous item's
            // text.
            AuthorityItem authorityItem = (AuthorityItem) items.get(position);
            holder.titleView.setText(authorityItem.getTitleRes());
            holder.directionsView.setText(authorityItem.getDirectionsRes());
            // A fresh listener replaces the old one on each bind; tapping a row only writes a
            // debug log line.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("setOnClickListener " + false);
                }
            });
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        TextView welcomeTitle = findViewById(R.id.txt_welcome);
        // The app name fills the format placeholder in the welcome string.
        welcomeTitle.setText(String.format(getString(R.string.txt_agreement_01), getString(R.string.app_name)));

        TextView agreementView = findViewById(R.id.text_agreement);
        String sTrmsOfUse = getString(R.string.txt_agreement_acc);
        String sPrivacy = getString(R.string.txt_agreement_privacy);
        // The two phrases are formatted into the sentence, and their positions are then found so
        // each can be made tappable.
        String txtAgreement = String.format(getString(R.string.txt_agreement_00), sTrmsOfUse, sPrivacy);
        SpannableStringBuilder sStyle = new SpannableStringBuilder(txtAgreement);

        // indexOf gives the first occurrence, so the span covers that one; each phrase must appear
        // in the formatted text, since a -1 start would make setSpan throw
        // IndexOutOfBoundsException.
        int trmsOfUseIndex = txtAgreement.indexOf(sTrmsOfUse);
        int privacyIndex = txtAgreement.indexOf(sPrivacy);
        sStyle.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent aIntent = new Intent(AgreementActivity.this, WebViewActivity.class);
                aIntent.putExtra("title", AgreementActivity.this.getString(R.string.txt_pact));
                aIntent.putExtra("url", AgreementActivity.this.getString(R.string.url_terms_of_service));
                AgreementActivity.this.startActivity(aIntent);
            }
        }, trmsOfUseIndex, (trmsOfUseIndex + sTrmsOfUse.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sStyle.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent aIntent = new Intent(AgreementActivity.this, WebViewActivity.class);
                aIntent.putExtra("title", AgreementActivity.this.getString(R.string.txt_privacy));
                aIntent.putExtra("url", AgreementActivity.this.getString(R.string.url_privacy_policy));
                AgreementActivity.this.startActivity(aIntent);
            }
        }, privacyIndex, (privacyIndex + sPrivacy.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementView.setText(sStyle);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());


        List<AuthorityItem> authorityItems = new ArrayList<>();
        // Each of the three rows pairs a permission title with its explanation; all use the same
        // placeholder icon.
        authorityItems.add(new AuthorityItem(R.string.txt_authority_01, R.string.txt_directions_01, R.mipmap.ic_no_image));
        authorityItems.add(new AuthorityItem(R.string.txt_authority_02, R.string.txt_directions_02, R.mipmap.ic_no_image));
        authorityItems.add(new AuthorityItem(R.string.txt_authority_03, R.string.txt_directions_03, R.mipmap.ic_no_image));
        ListView authorityListView = findViewById(R.id.authority_list);
        authorityListView.setAdapter(new AuthorityAdapter(this, authorityItems));

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED tells the caller the user declined; no preference is written in
                // this case.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
                // apply() writes asynchronously; the value stored on acceptance is false.
                preferences.edit().putBoolean("isAgreement", false).apply();
                // Sets the animations used for the transition that finish() starts.
                AgreementActivity.this.overridePendingTransition(R.anim.view_alpha_show, R.anim.bottombar_translate_hide);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
