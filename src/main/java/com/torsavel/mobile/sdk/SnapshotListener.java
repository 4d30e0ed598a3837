package com.torsavel.mobile.sdk;

import com.torsavel.mobile.component.net.SnapshotWebServer;

/** What the SDK's caller hands startSnapshot: gets each snapshot the receiver posts. */
public interface SnapshotListener extends SnapshotWebServer.SnapshotListener {
}
