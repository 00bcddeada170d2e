/*
 * Holds a capture template number, which build returns unchanged.
 */
package unpacker

class CaptureBuilder(var template: Int) {
    fun build(): Int = template
}
