package io.melbetro.content.model;

/**
 * One content listed by a {@link io.melbetro.content.plugin.ContentTypePlugin}.
 */
public class ContentEntry {
}
