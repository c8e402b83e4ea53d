/*
 * Supplies Realm with a RealmMigration whose migrate leaves the schema unchanged for every version
 * pair.
 */
package io.predict.sdk.common;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

class Migration implements RealmMigration {
    @Override
    public void migrate(final DynamicRealm realm, final long oldVersion, final long newVersion) {
    }
}
