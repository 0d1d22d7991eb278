/*
 * Gson-mapped location entry with an id and a name, compared, hashed and printed using both
 * fields.
 */
package com.syvemex.common.server.model

import com.google.gson.annotations.SerializedName

class AccessibleSharedLocationsModel {
    @SerializedName("id")
    var id: Long = 0L
        private set

    @SerializedName("name")
    lateinit var name: String
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccessibleSharedLocationsModel) return false

        if (id != other.id) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return "AccessibleSharedLocationsModel(id=$id, name=$name)"
    }
}
