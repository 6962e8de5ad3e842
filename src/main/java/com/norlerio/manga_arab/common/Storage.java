/*
 * Pairs a storage folder's name with its path; MainActivity makes one per external files folder,
 * and only path can be changed afterwards.
 */
package com.norlerio.manga_arab.common;

public class Storage {

    public static class StorageDevice {

        public String path;

        private String name;

        public StorageDevice(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return name;
        }
    }
}
