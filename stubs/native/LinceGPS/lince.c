/*
 * Stand-in for the vendor's native points core (libLinceGPS): see lince.h.
 */
#include "lince.h"

#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	LincePonto *p;
	int n, cap;
} Tabela;

static Tabela tabs[2];
static char extPath[4096];
static int loaded = 0;
static int beep = 10;
static int user = 0;

static int push(Tabela *t, const LincePonto *p) {
	if (t->n == t->cap) {
		int cap = t->cap ? t->cap * 2 : 64;
		LincePonto *np = realloc(t->p, cap * sizeof(LincePonto));
		if (!np)
			return 0;
		t->p = np;
		t->cap = cap;
	}
	t->p[t->n++] = *p;
	return 1;
}

/* the 28-byte record: seven little-endian int32, lat lon alt azimute limite time user */
static void encode(const LincePonto *p, unsigned char *b) {
	int32_t v[7] = { p->lat, p->lon, p->alt, p->azimute, p->limite, p->time, user };
	for (int i = 0; i < 7; i++)
		for (int k = 0; k < 4; k++)
			b[i * 4 + k] = (unsigned char) (((uint32_t) v[i]) >> (8 * k));
}

static int32_t field(const unsigned char *b, int i) {
	uint32_t v = 0;
	for (int k = 0; k < 4; k++)
		v |= (uint32_t) b[i * 4 + k] << (8 * k);
	return (int32_t) v;
}

void lince_unload(void) {
	for (int i = 0; i < 2; i++) {
		free(tabs[i].p);
		memset(&tabs[i], 0, sizeof(Tabela));
	}
	loaded = 0;
}

int lince_load(const char *dir, int userKey, int beepSeconds) {
	char path[4096], line[256];
	LincePonto p;
	lince_unload();
	user = userKey;
	lince_set_beep(beepSeconds);
	snprintf(path, sizeof(path), "%s/internal.lp", dir);
	snprintf(extPath, sizeof(extPath), "%s/external.lp", dir);

	FILE *f = fopen(path, "r");
	if (!f)
		return 0;
	while (fgets(line, sizeof(line), f)) {
		memset(&p, 0, sizeof(p));
		if (line[0] != '#' && sscanf(line, "%d %d %d %d", &p.lat, &p.lon, &p.azimute, &p.limite) == 4)
			push(&tabs[0], &p);
	}
	fclose(f);
	if (tabs[0].n == 0)
		return 0;

	unsigned char b[LINCE_RECORD];
	f = fopen(extPath, "rb");
	if (f) {
		while (fread(b, 1, LINCE_RECORD, f) == LINCE_RECORD) {
			p.lat = field(b, 0);
			p.lon = field(b, 1);
			p.alt = field(b, 2);
			p.azimute = field(b, 3);
			p.limite = field(b, 4);
			p.time = field(b, 5);
			push(&tabs[1], &p);
		}
		fclose(f);
	}
	loaded = 1;
	return tabs[0].n + tabs[1].n;
}

int lince_loaded(void) {
	return loaded;
}

void lince_set_beep(int beepSeconds) {
	beep = beepSeconds > 0 ? beepSeconds : 10;
}

int lince_warn_distance(int vel) {
	int d = (int) (vel / 3.6 * beep);
	return d > LINCE_MIN_DIST ? d : LINCE_MIN_DIST;
}

/* meters between two points given in degrees x 1e7 (equirectangular, fine at these distances) */
static double distance(int lat1, int lon1, int lat2, int lon2) {
	double r = M_PI / 180.0 / 1e7;
	double x = (lon2 - (double) lon1) * r * cos((lat1 + (double) lat2) / 2.0 * r);
	double y = (lat2 - (double) lat1) * r;
	return sqrt(x * x + y * y) * 6371000.0;
}

int lince_nearest(int lat, int lon, int *tab, int *ind, int *dist, LincePonto *p) {
	double best = -1;
	for (int t = 0; t < 2; t++)
		for (int i = 0; i < tabs[t].n; i++) {
			double d = distance(lat, lon, tabs[t].p[i].lat, tabs[t].p[i].lon);
			if (best < 0 || d < best) {
				best = d;
				*tab = t;
				*ind = i;
				*p = tabs[t].p[i];
			}
		}
	*dist = (int) best;
	return best >= 0;
}

static int writeExternal(void) {
	unsigned char b[LINCE_RECORD];
	FILE *f = fopen(extPath, "wb");
	if (!f)
		return 0;
	for (int i = 0; i < tabs[1].n; i++) {
		encode(&tabs[1].p[i], b);
		fwrite(b, 1, LINCE_RECORD, f);
	}
	return fclose(f) == 0;
}

int lince_add(const LincePonto *p) {
	unsigned char b[LINCE_RECORD];
	if (!loaded || !push(&tabs[1], p))
		return 0;
	encode(p, b);
	FILE *f = fopen(extPath, "ab");
	int ok = f && fwrite(b, 1, LINCE_RECORD, f) == LINCE_RECORD;
	if (f && fclose(f) != 0)
		ok = 0;
	if (!ok)
		tabs[1].n--;
	return ok;
}

int lince_delete(int tab, int ind) {
	if (!loaded || tab < 0 || tab > 1 || ind < 0 || ind >= tabs[tab].n)
		return 0;
	memmove(&tabs[tab].p[ind], &tabs[tab].p[ind + 1], (tabs[tab].n - ind - 1) * sizeof(LincePonto));
	tabs[tab].n--;
	return tab == 0 || writeExternal();
}
