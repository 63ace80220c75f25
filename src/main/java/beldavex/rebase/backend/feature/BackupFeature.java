package beldavex.rebase.backend.feature;

import beldavex.rebase.beldavex.api.models.ServerModels;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The backups of a hosted server. */
public interface BackupFeature {
    CompletableFuture<List<ServerModels.Backup>> getBackups();

    /** ignored may be null (nothing left out). */
    CompletableFuture<ServerModels.Backup> createBackup(String name, List<String> ignored, boolean locked);

    /** With truncate, the server's files are deleted before the backup is unpacked. */
    CompletableFuture<Void> restoreBackup(String uuid, boolean truncate);

    /** An address the browser downloads the backup archive from. */
    CompletableFuture<String> getDownloadUrl(String uuid);

    /** Completes with the backup as it is now, or null when the server refused. */
    CompletableFuture<ServerModels.Backup> toggleBackupLock(String uuid);

    CompletableFuture<Void> deleteBackup(String uuid);
}
