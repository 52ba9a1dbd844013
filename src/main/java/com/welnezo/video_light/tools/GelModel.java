/*
 * Plain data holder for a paged list response: data carries the items, links the page references
 * and meta the paging counts. It has no behaviour; every field is public and mutable, and the
 * boxed Integer and String fields stay null when no value is set.
 */
package com.welnezo.video_light.tools;

import java.util.List;

public class GelModel {
    public List<DataDTO> data;
    public LinksDTO links;
    public MetaDTO meta;

    public static class MetaDTO {
        public Integer current_page;
        public Integer from;
        public Integer last_page;
        public String path;
        public Integer per_page;
        public Integer to;
        public Integer total;
    }

    public static class LinksDTO {
        public String first;
        public String last;
        /**
         * prev is typed Object while next is String, so readers must check its type before
         * treating it as text.
         */
        public Object prev;
        public String next;
    }

    public static class DataDTO {
        public Integer id;
        public Integer cate_id;
        public String name;
        public String description;
        public Object color_value;
        public String color;
        public String slug;
        public Integer sort;
        public Integer is_show;
        public String created_at;
        public String updated_at;
        public ColorCardCateDTO color_card_cate;
        /**
         * Only primitive field in these types, so it starts as false rather than null for every
         * new item.
         */
        public boolean isSelected;

        public static class ColorCardCateDTO {
            public Integer id;
            public Integer pid;
            public String name;
            public Object description;
            public String slug;
            public Integer sort;
            public String created_at;
            public String updated_at;
        }
    }
}
