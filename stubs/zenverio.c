/*
 * Stand-in for the MBROLA synthesizer behind MbrolaNative (libzenverio): the real synthesizer and
 * its Brazilian voices cannot be had here. It opens a voice database only to check its signature
 * and read its sample rate, and renders .pho lines ("name ms [pos% Hz]...") as a plain tone that
 * follows each phone's pitch points, silence for "_", as 16-bit little-endian mono PCM.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define AMPLITUDE 10000.0

static int freq = 0;
static float volume = 1.0f;
static short *pcm = NULL;
static long total = 0, lido = 0, capacidade = 0;
static double fase = 0.0, ultimoHz = 120.0;

/* Rate as IndiceMbrola reads the header: signature, 5 version chars, i16 count, u16 limit
 * (0: an i32 limit follows), i32, i16 rate. */
static int cabecalho(const unsigned char *h, long n) {
    if (n < 25 || memcmp(h, "MBROLA", 6) != 0) return -1;
    int o = 15 + ((h[13] | h[14] << 8) == 0 ? 4 : 0) + 4;
    int f = (short) (h[o] | h[o + 1] << 8);
    if (f <= 0) return -1;
    freq = f;
    total = lido = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_br_org_zenverio_tts_MbrolaNative_nativeInit(JNIEnv *env, jobject o, jstring caminho) {
    const char *c = (*env)->GetStringUTFChars(env, caminho, NULL);
    FILE *f = fopen(c, "rb");
    (*env)->ReleaseStringUTFChars(env, caminho, c);
    if (f == NULL) return -1;
    unsigned char h[32];
    long n = (long) fread(h, 1, sizeof h, f);
    fclose(f);
    return cabecalho(h, n);
}

JNIEXPORT jint JNICALL Java_br_org_zenverio_tts_MbrolaNative_nativeInitFd(JNIEnv *env, jobject o, jint fd, jlong desloc, jlong tam) {
    unsigned char h[32];
    long n = (long) pread(fd, h, tam < (jlong) sizeof h ? (size_t) tam : sizeof h, (off_t) desloc);
    return cabecalho(h, n);
}

JNIEXPORT jint JNICALL Java_br_org_zenverio_tts_MbrolaNative_nativeFreq(JNIEnv *env, jobject o) { return freq; }

JNIEXPORT void JNICALL Java_br_org_zenverio_tts_MbrolaNative_nativeSetVolume(JNIEnv *env, jobject o, jfloat r) { volume = r; }

JNIEXPORT void JNICALL Java_br_org_zenverio_tts_MbrolaNative_nativeReset(JNIEnv *env, jobject o) { total = lido = 0; }

JNIEXPORT void JNICALL Java_br_org_zenverio_tts_MbrolaNative_nativeClose(JNIEnv *env, jobject o) {
    freq = 0;
    total = lido = capacidade = 0;
    free(pcm);
    pcm = NULL;
}

/* Hz at a position (0-100) of a phone: from one point to the next, held outside them. */
static double tom(const double *pos, const double *hz, int np, double p) {
    if (np == 0) return ultimoHz;
    if (p <= pos[0]) return hz[0];
    for (int i = 1; i < np; i++)
        if (p <= pos[i]) return pos[i] == pos[i - 1] ? hz[i] : hz[i - 1] + (hz[i] - hz[i - 1]) * (p - pos[i - 1]) / (pos[i] - pos[i - 1]);
    return hz[np - 1];
}

static int fone(char *linha) {
    char nome[64];
    double ms, pos[32], hz[32];
    int np = 0, usados;
    if (sscanf(linha, "%63s %lf%n", nome, &ms, &usados) != 2 || ms < 0) return -1;
    char *r = linha + usados;
    while (np < 32 && sscanf(r, "%lf %lf%n", &pos[np], &hz[np], &usados) == 2) { np++; r += usados; }
    while (*r == ' ' || *r == '\t' || *r == '\r') r++;
    if (*r != '\0') return -1;
    long n = (long) (ms * freq / 1000);
    if (total + n > capacidade) {
        long c = (total + n) * 2 + 4096;
        short *novo = realloc(pcm, c * sizeof(short));
        if (novo == NULL) return -1;
        pcm = novo;
        capacidade = c;
    }
    int silencio = strcmp(nome, "_") == 0;
    for (long k = 0; k < n; k++) {
        double s = 0;
        if (!silencio) {
            fase += 2 * M_PI * tom(pos, hz, np, 100.0 * k / n) / freq;
            s = sin(fase) * AMPLITUDE * volume;
        }
        pcm[total++] = (short) (s > 32767 ? 32767 : s < -32768 ? -32768 : s);
    }
    if (np > 0) ultimoHz = hz[np - 1];
    return 0;
}

JNIEXPORT jint JNICALL Java_br_org_zenverio_tts_MbrolaNative_nativeWrite(JNIEnv *env, jobject o, jbyteArray pho, jint tam) {
    if (freq <= 0) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, pho, NULL);
    char *texto = malloc((size_t) tam + 1);
    memcpy(texto, b, (size_t) tam);
    texto[tam] = '\0';
    (*env)->ReleaseByteArrayElements(env, pho, b, JNI_ABORT);
    int r = 0;
    for (char *linha = strtok(texto, "\n"); linha != NULL && r >= 0; linha = strtok(NULL, "\n")) {
        char *c = linha;
        while (*c == ' ' || *c == '\t' || *c == '\r') c++;
        if (*c == '\0' || *c == ';' || *c == '#') continue;
        r = fone(c);
    }
    free(texto);
    return r;
}

JNIEXPORT jint JNICALL Java_br_org_zenverio_tts_MbrolaNative_nativeRead(JNIEnv *env, jobject o, jbyteArray destino, jint max) {
    long n = total - lido;
    if (n > max / 2) n = max / 2;
    if (n <= 0) return 0;
    jbyte *b = (*env)->GetByteArrayElements(env, destino, NULL);
    for (long i = 0; i < n; i++) {
        short s = pcm[lido + i];
        b[2 * i] = (jbyte) (s & 0xFF);
        b[2 * i + 1] = (jbyte) ((s >> 8) & 0xFF);
    }
    (*env)->ReleaseByteArrayElements(env, destino, b, 0);
    lido += n;
    return (jint) (n * 2);
}
