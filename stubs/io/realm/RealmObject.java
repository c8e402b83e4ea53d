// Stand-in for Realm's model base class: models extend it and keep a no-argument constructor.
package io.realm;

public abstract class RealmObject {
}
