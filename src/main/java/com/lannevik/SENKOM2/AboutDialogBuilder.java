package com.lannevik.SENKOM2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Dialog „O aplikaci“ - verze aplikace, autor, sestavení a copyright
 */
final class AboutDialogBuilder
{
    static AlertDialog createAboutDialog(final Context context)
    {
        // The app name is formatted into the title string resource.
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

        // The inflater and the dialog builder both use this wrapper, so the content and the dialog
        // frame share one style. Plain context is still used for string lookups.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);

        View content = View.inflate(themedContext, R.layout.about_dialog, null);

        TextView version = (TextView)content.findViewById(R.id.app_version);
        if(version != null)
        {
            // The formatted resource is parsed as HTML, so markup in it renders as styling rather
            // than literal tags.
            String html = context.getString(R.string.about_dialog_app_version, getAppVersion(context));
            version.setText(Html.fromHtml(html));
        }

        TextView developer = (TextView)content.findViewById(R.id.app_developer);
        if(developer != null)
        {
            // The name is wrapped in bold tags before HTML parsing, and the view is made visible
            // explicitly.
            String html = context.getString(R.string.about_dialog_developed_by, "<b>Jordan Sample</b>");
            developer.setText(Html.fromHtml(html));
            developer.setVisibility(View.VISIBLE);
        }
        TextView buildVersion = (TextView)content.findViewById(R.id.build_version);
        if(buildVersion != null)
        {
            buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }

        TextView copyright = (TextView)content.findViewById(R.id.copyright);
        if(copyright != null)
        {
            copyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }

        View separator = content.findViewById(R.id.about_separator);
        if(separator != null)
        {
            separator.setVisibility(View.VISIBLE);
        }

        // These three views and the custom text below are hidden, while the separator above is
        // shown.
        View andromo = content.findViewById(R.id.about_andromo);
        if(andromo != null)
        {
            andromo.setVisibility(View.GONE);
        }
        View andromoLogo = content.findViewById(R.id.andromo_logo);
        if(andromoLogo != null)
        {
            andromoLogo.setVisibility(View.GONE);
        }
        View banner = content.findViewById(R.id.andromo_banner);
        if(banner != null)
        {
            banner.setVisibility(View.GONE);
        }

        TextView customText = (TextView)content.findViewById(R.id.custom_text);
        if(customText != null)
        {
            customText.setVisibility(View.GONE);
        }

        AnalyticsSettings.isEnabled();

        View notice = content.findViewById(R.id.analytics_notice);
        if(notice != null)
        {
            notice.setVisibility(View.GONE);
        }

        return new AlertDialog.Builder(themedContext)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Returns the versionName of this package. If the package manager throws
     * NameNotFoundException, it returns the empty string instead.
     */
    private static String getAppVersion(final Context context)
    {
        String name = "";
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            name = info.versionName;
        }
        catch(PackageManager.NameNotFoundException e) {}
        return name;
    }
}
