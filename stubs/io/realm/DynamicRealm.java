// Stand-in for Realm's schema-level handle passed to a migration; nothing here reads it.
package io.realm;

public class DynamicRealm {
}
