/*
 * Copies a fixed list of files embedded in the plugin JAR into two folders: a backup under the
 * plugin's data folder, refreshed on every install, and a CraftEngine resource folder beside it. A
 * version marker in the CraftEngine folder decides whether those files are all overwritten or only
 * missing ones restored. The marker is rewritten whenever anything changed. Finally each managed
 * file is compared across both folders, so hand-edited CraftEngine copies show up as differences.
 */
package dev.che1s.woodworkingsaw;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class ResourceInstaller {

    /**
     * Written to the marker file; a different value makes the next install overwrite every
     * CraftEngine copy.
     */
    private static final String RESOURCE_VERSION = "1.0.17";
    /**
     * Paths relative to both target folders; the JAR holds each under "craftengine/", and any
     * entry absent from the JAR makes install throw.
     */
    private static final List<String> MANAGED_FILES = List.of(
            "pack.yml",
            "configuration/blocks/saw_table.yml",
            "configuration/categories.yml",
            "configuration/recipes/saw_table.yml",
            "configuration/recipes/saw_table_cutting.yml",
            "configuration/langs/zh_cn.yml",
            "configuration/langs/en_us.yml",
            "resourcepack/assets/woodworkingsaw/models/block/simple_woodworking_table.json",
            "resourcepack/assets/woodworkingsaw/models/item/saw_table.json",
            "resourcepack/assets/woodworkingsaw/textures/block/stonecutter_saw.png",
            "resourcepack/assets/woodworkingsaw/textures/block/stonecutter_saw.png.mcmeta",
            "resourcepack/assets/woodworkingsaw/textures/block/simple_woodworking_table.png"
    );

    private final WoodworkingSawPlugin plugin;

    ResourceInstaller(WoodworkingSawPlugin plugin) {
        this.plugin = plugin;
    }

    InstallResult install() throws IOException {
        // The CraftEngine folder is a sibling of this plugin's data folder, not inside it.
        Path ceDirectory = this.plugin.getDataFolder().toPath()
                .getParent()
                .resolve("CraftEngine")
                .resolve("resources")
                .resolve("WoodworkingSaw");
        Path backupDirectory = this.plugin.getDataFolder().toPath().resolve("resources");
        Path marker = ceDirectory.resolve(".woodworkingsaw-version");
        // A missing marker, or marker text that differs after trimming, counts as a version
        // change.
        boolean versionChanged = !Files.isRegularFile(marker)
                || !RESOURCE_VERSION.equals(Files.readString(marker).trim());

        // The backup is refreshed first so the later diff compares against the current embedded
        // contents.
        for (String relative : MANAGED_FILES) {
            copyEmbedded("craftengine/" + relative, backupDirectory.resolve(relative));
        }

        // Starting from versionChanged ensures the marker is rewritten even when every file
        // already matched.
        boolean changed = versionChanged;
        for (String relative : MANAGED_FILES) {
            Path target = ceDirectory.resolve(relative);
            if (versionChanged) {
                changed |= copyEmbedded("craftengine/" + relative, target);
            } else {
                // Without a version change, existing files, including edited ones, are kept.
                changed |= copyEmbeddedIfMissing("craftengine/" + relative, target);
            }
        }
        if (changed) {
            Files.writeString(marker, RESOURCE_VERSION + System.lineSeparator());
        }
        return new InstallResult(ceDirectory, changed, diff(ceDirectory, backupDirectory));
    }

    private boolean copyEmbeddedIfMissing(String resourceName, Path target) throws IOException {
        if (Files.isRegularFile(target)) {
            return false;
        }
        return copyEmbedded(resourceName, target);
    }

    /**
     * Returns true only when the target was created or its bytes replaced.
     */
    private boolean copyEmbedded(String resourceName, Path target) throws IOException {
        try (InputStream input = this.plugin.getResource(resourceName)) {
            if (input == null) {
                throw new IOException("JAR 中缺少资源：" + resourceName);
            }
            Files.createDirectories(target.getParent());
            // Writing a sibling temporary and then moving it keeps the target from being seen
            // half-written.
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
            // A mismatch result of -1 means identical bytes, so the temporary is discarded and no
            // change reported.
            if (Files.isRegularFile(target) && Files.mismatch(target, temporary) == -1L) {
                Files.deleteIfExists(temporary);
                return false;
            }
            try {
                Files.move(
                        temporary,
                        target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        }
    }

    private List<String> diff(Path ceDirectory, Path backupDirectory) throws IOException {
        List<String> differences = new ArrayList<>();
        for (String relative : MANAGED_FILES) {
            Path ceFile = ceDirectory.resolve(relative);
            Path backupFile = backupDirectory.resolve(relative);
            boolean ceExists = Files.isRegularFile(ceFile);
            boolean backupExists = Files.isRegularFile(backupFile);
            // A file present in only one folder, or in both with different bytes, is listed; one
            // missing from both is not.
            if (ceExists != backupExists
                    || (ceExists && Files.mismatch(ceFile, backupFile) != -1L)) {
                differences.add(relative);
            }
        }
        return differences;
    }

    record InstallResult(Path packDirectory, boolean changed, List<String> differences) {
    }
}
