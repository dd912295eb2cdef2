/*
 * Feeds the welcome pager. For each position it inflates a slide layout, loads that slide's asset
 * page into a JavaScript-enabled web view, uses the slide title as header and fills the
 * description lines with fixed HTML text chosen by position. The page count is fixed at four, so
 * the slide list must hold at least four entries. The pager creates and removes pages through
 * instantiateItem and destroyItem, and the inflated view itself serves as the page key.
 */
package app.welcome;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import org.lanvolia.R;

public class WelcomeSlideAdapter extends PagerAdapter {
  // Context
  Context context;
  // Slides shown by the pager
  ArrayList<WelcomeSlide> slides;
  // Layout inflater
  LayoutInflater inflater;

  public WelcomeSlideAdapter(Context context, ArrayList<WelcomeSlide> slides) {
    this.context = context;
    this.slides = slides;
  }

  /**
   * Fixed at 4 whatever the list size; a shorter list throws in instantiateItem.
   */
  @Override
  public int getCount() {
    // Handle the number of slides
    return 4;
  }

  /**
   * The page key is the view returned by instantiateItem, so this cast and the one in destroyItem
   * need the slide layout's root to be a RelativeLayout.
   */
  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == ((RelativeLayout) object);
  }

  /**
   * Setting any WebViewClient keeps link navigation inside the web view instead of handing it to
   * another app; the default result of false lets the web view load the URL itself.
   */
  private class SlideWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return super.shouldOverrideUrlLoading(view, url);
    }
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View view = inflater.inflate(R.layout.ss_slide_layout, container, false);

    WebView svgWebView = (WebView) view.findViewById(R.id.svgWebView);
    TextView header = (TextView) view.findViewById(R.id.header);
    TextView description = (TextView) view.findViewById(R.id.description);
    TextView subDescription = (TextView) view.findViewById(R.id.subDescription);
    svgWebView.getSettings().setJavaScriptEnabled(true);
    svgWebView.setWebViewClient(new SlideWebViewClient());
    header.setText(slides.get(position).getTitle());
    svgWebView.loadUrl(slides.get(position).getUrl());

    // Positions 0 to 3 each get their own text; position 1 leaves the description blank, and any
    // other position reuses the text of slide 0.
    if (position == 0) {
      description.setText(
          Html.fromHtml(
              "<b>Did you know that<br>your <font color=#1FD655>first call is"
                  + " free?</font></br></b>"));
      subDescription.setText(
          Html.fromHtml("Try Telora before you buy. Only valid" + " for new users."));
    } else if (position == 1) {
      description.setText(Html.fromHtml(""));
      subDescription.setText(
          Html.fromHtml(
              "Make calls to any mobile or landline<br>anywhere in the world at <font"
                  + " color=#1FD655>Very Low</font> rates.</br><br>Enjoy <font color=#1FD655>Excellent"
                  + " voice quality.</font></br>"));

    } else if (position == 2) {
      description.setText(
          Html.fromHtml("<b>No more <font color=#1FD655>roaming charges</font></b>"));
      subDescription.setText(
          Html.fromHtml(
              "Your phone number will be shown as the" + " caller ID<br>no matter where you"
                  + " calling from.</br>"));

    } else if (position == 3) {
      description.setText(
          Html.fromHtml(
              "<b>Telora connects your calls<br>through <font color=#1FD655>real phone"
                  + " lines</font></br></b>"));
      subDescription.setText(
          Html.fromHtml(
              "Therefore no data is needed at the other end" + " to<br>connect your calls.</br>"));
    } else {
      description.setText(
          Html.fromHtml(
              "<b>Did you know that<br>your <font color=#1FD655>first call is"
                  + " free?</font></br></b>"));
      subDescription.setText(
          Html.fromHtml("Try Telora before you buy. Only valid" + " for new users."));
    }

    container.addView(view);

    return view;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((RelativeLayout) object);
  }
}
