// The theme packs this build ships; ThemePackIds reads the object below as JSON.
window.ThemePacksManifest = {"packs": [
  {"id": "egypt"}, {"id": "europe"}, {"id": "hockey"}, {"id": "sports"},
  {"id": "national"}, {"id": "egypt-extra"}, {"id": "saudi-royal"}, {"id": "saudi-clubs"}
]};
