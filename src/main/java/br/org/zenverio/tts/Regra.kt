/*
 * Groups four read-only string properties into one value with no behaviour.
 */
package br.org.zenverio.tts

class Regra(val ce: String, val ctx: String, val cd: String, val fon: String)
