/*
 * Holds one welcome slide's title and the asset URL of the page shown in its web view.
 */
package app.welcome;

public class WelcomeSlide {
  String url;
  String title;

  public WelcomeSlide(String title, String url) {
    this.title = title;
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public String getTitle() {
    return title;
  }
}
