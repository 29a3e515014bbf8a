/*
 * Holds one row of an article view. The one-argument constructor fills only the text field, and
 * the four-argument one fills only the four push fields, so the other fields stay null.
 */
package com.mitafen.pttvieweronwear;

public class ArticleContent {
    public String content;

    public String pushTag;
    public String pushName;
    public String pushContent;
    public String pushTime;

    public ArticleContent ( String inputContent ) {
        content = inputContent;
    }

    public ArticleContent ( String inputPushTag, String inputPushName,
                            String inputPushContent, String inputPushTime ) {
        pushTag = inputPushTag;
        pushName = inputPushName;
        pushContent = inputPushContent;
        pushTime = inputPushTime;
    }
}
