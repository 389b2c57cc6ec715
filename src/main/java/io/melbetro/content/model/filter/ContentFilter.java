package io.melbetro.content.model.filter;

/**
 * The filter of a search made by a {@link io.melbetro.content.plugin.ContentTypePlugin}.
 */
public class ContentFilter {
}
