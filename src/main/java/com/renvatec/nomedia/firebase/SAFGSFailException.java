/*
 * Builds SAF failure reports from device details, the failed document, the available volumes and
 * names taken from an earlier fallback list. collectFallbackPaths fills a static list, and
 * reportSafFailure reads it on every call, so the names appear only if collection ran first. A
 * report with no volumes also triggers the one-time volume report.
 */
package com.renvatec.nomedia.firebase;

import android.text.TextUtils;

import info.DeviceInfo;

import model.NomediaItem;

import core.AppCore;
import core.Storages;

import document.DocFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SAFGSFailException extends Exception {

    public SAFGSFailException(String msg) {
        super(msg);
    }

    /**
     * Once non-empty, later collection calls return immediately; a run that adds nothing leaves it
     * empty and open to another try.
     */
    private static final List fallbackNames = new ArrayList();

    public static void collectFallbackPaths(List<NomediaItem> fallbacks) {
        if (!fallbackNames.isEmpty()) return;
        if (fallbacks.isEmpty()) return;
        // Keeps one name per UUID; a later item with the same UUID replaces the earlier name, and
        // items missing a UUID or name are dropped.
        Map<String, String> uuidNames = new HashMap<>();
        for (NomediaItem elem : fallbacks) {
            String uuid = elem.getUuid();
            if (TextUtils.isEmpty(uuid)) continue;
            String filename = elem.getName();
            if (TextUtils.isEmpty(filename)) continue;
            uuidNames.put(uuid, filename);
        }
        // If no item had both a UUID and a name, the first and last item names are used instead:
        // items a, b, c give a and c, and a single item gives only its own name.
        if (uuidNames.isEmpty()) {
            if (fallbacks.size() > 0) {
                String file0 = fallbacks.get(0).getName();
                if (!TextUtils.isEmpty(file0)) fallbackNames.add(file0);
            }
            if (fallbacks.size() > 1) {
                String fileN = fallbacks
                        .get(fallbacks.size() - 1).getName();
                if (!TextUtils.isEmpty(fileN)) fallbackNames.add(fileN);
            }
            return;
        }
        fallbackNames.addAll(uuidNames.values());
    }

    public static void reportSafFailure(DocFile sub, String id, List<Storages.Volume> storages) {
        StringBuilder builder = new StringBuilder(DeviceInfo.describe());
        builder.append("\n").append(id).append("#").append(sub.getUri());
        // Each volume is added as uuid#path| with an empty UUID written as NULL, for example
        // NULL#/storage/emulated/0|.
        if (!storages.isEmpty()) {
            builder.append("\n").append("SF: ");
            for (Storages.Volume storage : storages) {
                String uuid = storage.getUuid();
                if (TextUtils.isEmpty(uuid)) uuid = "NULL";
                builder.append(uuid).append("#").append(storage.getPath()).append("|");
            }
        }
        if (!fallbackNames.isEmpty()) {
            builder.append("\n").append("MS: ");
            for (Object fn : fallbackNames)
                builder.append(fn).append("|");
        }
        AppCore core = AppCore.instance;
        core.reporter.report(new SAFGSFailException(builder.toString()));

        // Sent after the SAF report, so an empty volume list yields both reports, the second built
        // later on the background handler.
        if (storages.isEmpty()) NoVSException.reportNoVolumes();
    }

}
