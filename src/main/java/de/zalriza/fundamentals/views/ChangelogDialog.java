/*
 * Builds an AlertDialog whose message is the whole changelog as plain text, read once in the
 * constructor; the caller still calls show() or create(). The reader walks the pull parser's
 * events, appending a version heading for each release tag and a bullet line for each change.
 */
package de.zalriza.fundamentals.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import de.zalriza.fundamentals.R;
import de.zalriza.fundamentals.logger.Logger;

/**
 * "What's new" dialog built from a changelog XML resource of the form
 * {@code <changelog><release version="..."><change>...</change></release></changelog>}: each
 * release is listed under its version label, one line per change.
 */
public class ChangelogDialog extends AlertDialog.Builder
{
	public ChangelogDialog(Context context, int xmlResId)
	{
		super(context);
		setTitle(R.string.changelog_title);
		setMessage(readChangelog(context, xmlResId));
		setPositiveButton(android.R.string.ok, null);
	}

	private static String readChangelog(Context context, int xmlResId)
	{
		StringBuilder text = new StringBuilder();
		try (XmlResourceParser parser = context.getResources().getXml(xmlResId))
		{
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event != XmlPullParser.START_TAG)
				{
					continue;
				}
				if ("release".equals(parser.getName()))
				{
					// The blank line goes only between releases, so the text never starts
					// empty-lined.
					text.append(text.length() > 0 ? "\n\n" : "")
						.append(context.getString(R.string.version_label, parser.getAttributeValue(null, "version")));
				}
				else if ("change".equals(parser.getName()))
				{
					// nextText moves the parser to the change's end tag, and the loop's next()
					// continues after it.
					text.append("\n• ").append(parser.nextText().trim());
				}
			}
		}
		catch (Exception e)
		{
			// On failure the text read so far is still shown, possibly empty.
			Logger.error("ChangelogDialog", "Failed to read the changelog.", e);
		}
		return text.toString();
	}
}
