// Placeholder for the Open Measurement SDK's service script (omsdk-v1_5_2.js), which is not
// shipped here; the SDK injects it into ad markup as it would the real one.
window.omidSessionInterface = window.omidSessionInterface || {};
