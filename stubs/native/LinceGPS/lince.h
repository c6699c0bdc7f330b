/*
 * Stand-in for the vendor's native points core (libLinceGPS), which cannot be had here. Written
 * from the app's Java callers (JNIAsyncTask, DownloadFile, UploadFile) only: it loads the
 * downloaded points table and the user's own points, finds the nearest point to a fix, and adds
 * and deletes points. It confirms no subscription: see verifyLinceState in lince_jni.c.
 */
#ifndef LINCE_H
#define LINCE_H

/* lat and lon in degrees x 1e7, azimute in degrees, limite in km/h */
typedef struct {
	int lat, lon, azimute, limite, alt, time;
} LincePonto;

/* Table 0 is files/internal.lp (text, one point a line: lat lon azimute limite), table 1 is
 * files/external.lp (the user's points, one 28-byte record each). Returns the points loaded, 0
 * when there is no table 0. */
int lince_load(const char *dir, int userKey, int beepSeconds);
void lince_unload(void);
int lince_loaded(void);
void lince_set_beep(int beepSeconds);
/* Warning distance in meters: what vel (km/h) covers in the alert time, at least LINCE_MIN_DIST. */
int lince_warn_distance(int vel);
/* Nearest point to lat/lon; 0 when no point is loaded. */
int lince_nearest(int lat, int lon, int *tab, int *ind, int *dist, LincePonto *p);
/* Adds a point to table 1 and appends its record to external.lp; 1 on success. */
int lince_add(const LincePonto *p);
/* Removes point ind of table tab (rewriting external.lp for table 1); 1 on success. */
int lince_delete(int tab, int ind);

#define LINCE_MIN_DIST 150
#define LINCE_RECORD 28

#endif
