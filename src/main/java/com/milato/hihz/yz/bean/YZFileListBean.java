package com.milato.hihz.yz.bean;

import java.util.List;

/**
 * Reply of the YZ /app/getfilelist: one entry per folder, each with its files.
 */
public class YZFileListBean {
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
            private Integer size;
            private String createtimestr;

            public String getName() {
                return name;
            }

            public Integer getSize() {
                return size;
            }

            public String getCreatetimestr() {
                return createtimestr;
            }
        }
    }
}
