/*
 * Holds one decoded response made of lists of curated items, articles, categories and ads, plus a
 * single Article. Gson fills each field from the JSON key in its @SerializedName, so field names
 * can differ from the keys: articleOfTheDay is read from article_of_the_day and ads from
 * articleAdvertise. A key missing from the JSON leaves its field null, so callers must null-check
 * the lists before iterating them.
 */
package com.alvonor.alvonor.models.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeData {
    /**
     * The keys mix camelCase (curatedList, articleAdvertise) and snake_case (for_you,
     * new_articles), and each must match the server key exactly; renaming a Java field is
     * harmless, but editing an annotation changes what is decoded.
     */
    @SerializedName("curatedList")
    private List<CuratedItem> curatedList;
    @SerializedName("trending")
    private List<Article> trending;
    @SerializedName("for_you")
    private List<Article> for_you;
    @SerializedName("categories")
    private List<ArticleCategory> categories;
    @SerializedName("new_articles")
    private List<Article> new_articles;
    @SerializedName("article_of_the_day")
    private Article articleOfTheDay;
    @SerializedName("articleAdvertise")
    private List<Advertise> ads;

    public List<CuratedItem> getCuratedList() {
        return curatedList;
    }

    public void setCuratedList(List<CuratedItem> curatedList) {
        this.curatedList = curatedList;
    }

    public List<Article> getTrending() {
        return trending;
    }

    public void setTrending(List<Article> trending) {
        this.trending = trending;
    }

    public List<Article> getFor_you() {
        return for_you;
    }

    public void setFor_you(List<Article> for_you) {
        this.for_you = for_you;
    }

    public List<ArticleCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<ArticleCategory> categories) {
        this.categories = categories;
    }

    /**
     * This pair and getNew_articles/setNew_articles both read and write the same new_articles
     * field, so a value set through one pair is seen through the other.
     */
    public void setNewArticles(List<Article> new_articles) {
        this.new_articles = new_articles;
    }

    public List<Article> getNewArticles() {
        return new_articles;
    }

    public void setArticleOfTheDay(Article articleOfTheDay) {
        this.articleOfTheDay = articleOfTheDay;
    }

    public Article getArticleOfTheDay() {
        return articleOfTheDay;
    }

    public List<Article> getNew_articles() {
        return new_articles;
    }

    public void setNew_articles(List<Article> new_articles) {
        this.new_articles = new_articles;
    }

    public List<Advertise> getAds() {
        return ads;
    }

    public void setAds(List<Advertise> ads) {
        this.ads = ads;
    }

    @Override
    public String toString() {
        // Only new_articles and articleOfTheDay are printed; the curated, trending, for_you,
        // category and ad lists do not appear in this text.
        return
                "Data{" +
                        "new_articles = '" + new_articles + '\'' +
                        ",article_of_the_day = '" + articleOfTheDay + '\'' +
                        "}";
    }
}
