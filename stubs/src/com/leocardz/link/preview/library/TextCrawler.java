// Stand-in for the link-preview library's crawler: fetches a page with jsoup and collects its images.
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TextCrawler {
    private volatile int generation;

    public TextCrawler() {
    }

    /**
     * The library calls onPre synchronously inside makePreview, while this stub posts it to the
     * main thread, so onPre comes later and is skipped if makePreview or cancel runs again first.
     */
    public void makePreview(LinkPreviewCallback callback, String url) {
        final int myGeneration = ++generation;
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (myGeneration != generation) return;
            callback.onPre();
            Thread worker = new Thread(() -> {
                SourceContent content = crawl(url);
                boolean isNull = content == null;
                SourceContent result = isNull ? new SourceContent() : content;
                if (isNull) result.setUrl(url == null ? "" : url);
                main.post(() -> {
                    if (myGeneration == generation) callback.onPos(result, isNull);
                });
            }, "TextCrawler");
            worker.setDaemon(true);
            worker.start();
        });
    }

    public void cancel() {
        generation++;
    }

    /** Returns null when the page could not be fetched or had neither title nor images. */
    private static SourceContent crawl(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        try {
            Document doc = Jsoup.connect(url.trim()).get();
            SourceContent content = new SourceContent();
            content.setUrl(url);
            content.setFinalUrl(doc.location());
            content.setTitle(doc.title());
            for (Element meta : doc.select("meta[property=og:image], meta[name=og:image]")) {
                addImage(content, meta.absUrl("content"));
            }
            for (Element img : doc.select("img[src]")) {
                addImage(content, img.absUrl("src"));
            }
            if (content.getTitle().isEmpty() && content.getImages().isEmpty()) return null;
            return content;
        } catch (Exception e) {
            return null;
        }
    }

    private static void addImage(SourceContent content, String image) {
        if (!image.isEmpty() && !content.getImages().contains(image)) content.getImages().add(image);
    }
}
