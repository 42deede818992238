package com.rennonor.sholawatnissa.sabyanoffline;

/**
 * A cache item whose state change is pending. Audio620561 keeps a field of this type and only
 * ever clears it, so the type has no members.
 */
final class CacheStateHolder {
}
