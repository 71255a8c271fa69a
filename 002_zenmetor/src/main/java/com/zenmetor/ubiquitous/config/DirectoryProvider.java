package com.zenmetor.ubiquitous.config;

import java.util.Set;

public interface DirectoryProvider {
    /**
     * Get the directories of this provider.
     * @return Set of directories.
     */
    public Set<Directory> getDirectories();
}
