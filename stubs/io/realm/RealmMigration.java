// Stand-in for Realm's migration hook: the in-memory store never holds an older schema, so it is never called.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
