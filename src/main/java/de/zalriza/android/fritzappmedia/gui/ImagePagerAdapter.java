/*
 * Supplies a pager with one ImageView per drawable resource id, stretched with FIT_XY, built when
 * a page is needed and removed when the pager drops it; the view itself is the page key, so
 * isViewFromObject compares identity.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImagePagerAdapter extends PagerAdapter
{
	private Context context;
	private int[] imageResIds;

	public ImagePagerAdapter(final Context context, final int[] imageResIds)
	{
		this.context = context;
		this.imageResIds = imageResIds;
	}

	@Override
	public int getCount()
	{
		return imageResIds.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return (view == object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The position indexes the array directly, so it is valid only below getCount().
		imageView.setImageResource(imageResIds[position]);
		container.addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view)
	{
		container.removeView((ImageView)view);
	}

}
