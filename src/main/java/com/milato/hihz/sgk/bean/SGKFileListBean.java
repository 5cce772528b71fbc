/*
 * Gson target with info and files read as returned; either list is null when the reply omits it,
 * so callers must check before iterating.
 */
package com.milato.hihz.sgk.bean;

import java.util.List;

/**
 * Reply of /app/getfilelist on SGK devices: one entry per folder, each with its files.
 */
public class SGKFileListBean {
    private List<InfoDTO> info;

    public List<InfoDTO> getInfo() {
        return info;
    }

    public static class InfoDTO {
        private List<FilesDTO> files;

        public List<FilesDTO> getFiles() {
            return files;
        }

        public static class FilesDTO {
            private String name;
            /**
             * Boxed types keep a missing size or createtime as null instead of 0.
             */
            private Integer size;
            private Long createtime;

            public String getName() {
                return name;
            }

            public Integer getSize() {
                return size;
            }

            public Long getCreatetime() {
                return createtime;
            }
        }
    }
}
