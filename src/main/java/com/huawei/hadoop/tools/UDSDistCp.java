/*
 * Copies files between Hadoop filesystems as one MapReduce job, driven by command-line options.
 * run parses the options into the shared options map and checks them. copy then lists the sources
 * (or reads them back from a gzip manifest), filters them and sorts them by relative path, and
 * plan maps each output path to the ordered sources joined into it. runJob writes that plan as
 * tab-separated lines to a temporary folder; PlanMapper keys each line by its target, and
 * CopyReducer restores plan order by byte offset and writes every target on a thread pool. After
 * the job succeeds, copy may write a manifest of what was copied and delete the sources.
 */
package com.huawei.hadoop.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.NLineInputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies files between Hadoop filesystems (HDFS, local folders, UDS object storage through its
 * connector) as a MapReduce job. Sources may be filtered, grouped into joined files, numbered and
 * gzip-compressed, and manifests record what was copied so that a later run can skip or repeat it.
 */
public class UDSDistCp extends Configured implements Tool {

  private static final Logger LOG = LoggerFactory.getLogger(UDSDistCp.class);

  /**
   * Job configuration keys that carry the codec choice and thread count from runJob to
   * CopyReducer, which reads them only from the job configuration.
   */
  private static final String CODEC_KEY = "uds.distcp.output.codec";
  private static final String THREADS_KEY = "uds.distcp.reducer.threads";

  /**
   * Options that take the next argument as their value; parse stores them under their name without
   * the leading dashes.
   */
  private static final List<String> VALUED_OPTIONS = Arrays.asList("src", "dest", "tmpDir",
      "srcPattern", "groupBy", "targetSize", "outputCodec", "outputManifest", "previousManifest",
      "filesPerMapper", "reducerThreads", "reducerOpts", "multipartUploadChunkSize",
      "UDSEndpoint", "startingIndex");
  /**
   * Options without a value; parse stores them as "true", and the code only tests whether they are
   * present.
   */
  private static final List<String> FLAG_OPTIONS = Arrays.asList("copyFromManifest",
      "disableMultipartUpload", "numberFiles", "deleteOnSuccess");

  private static final String USAGE = "Usage: UDSDistCp --src URI --dest URI [--tmpDir URI]"
      + " [--srcPattern REGEX] [--groupBy REGEX] [--targetSize BYTES] [--outputCodec gz|gzip]"
      + " [--outputManifest NAME] [--previousManifest URI] [--copyFromManifest]"
      + " [--filesPerMapper N] [--reducerThreads N] [--reducerOpts OPTS]"
      + " [--disableMultipartUpload] [--multipartUploadChunkSize BYTES] [--UDSEndpoint HOST]"
      + " [--numberFiles] [--startingIndex N] [--deleteOnSuccess]";

  /**
   * Parsed options, cleared at the start of each run so one instance can run again; every later
   * step reads its settings from here.
   */
  private final Map<String, String> options = new HashMap<>();

  /** A file to copy: its path and its path relative to the source root. */
  private static final class Source {
    /**
     * Full path string, used to open the file, to write manifests and to match entries of
     * --previousManifest.
     */
    private final String path;
    /**
     * Path below the source root, such as a/File for /x/in/a/File; filtering, grouping, sorting
     * and output names all use it.
     */
    private final String relative;
    /**
     * Byte length, which plan adds up against --targetSize.
     */
    private final long length;

    private Source(String path, String relative, long length) {
      this.path = path;
      this.relative = relative;
      this.length = length;
    }
  }

  /**
   * Starts the tool from the command line and exits with its return code.
   *
   * @param args the tool's options
   * @throws Exception when the copy fails
   */
  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(new Configuration(), new UDSDistCp(), args));
  }

  /**
   * Copies the sources that the options name.
   *
   * @param args the tool's options
   * @return 0 when the copy succeeded or nothing was left to copy, -1 for an argument error
   * @throws Exception when the copy fails
   */
  @Override
  public int run(String[] args) throws Exception {
    // Only IllegalArgumentException becomes -1, which includes PatternSyntaxException from a bad
    // regex and the filesystem errors that fileSystem wraps; failures inside copy propagate to the
    // caller.
    options.clear();
    try {
      parse(args);
      check();
    } catch (IllegalArgumentException e) {
      System.err.println("Invalid arguments: " + e.getMessage());
      System.err.println(USAGE);
      return -1;
    }
    return copy();
  }

  private void parse(String[] args) {
    for (int i = 0; i < args.length; i++) {
      // An argument without the -- prefix gets the empty name, which neither list contains, so it
      // is reported as an unknown option.
      String name = args[i].startsWith("--") ? args[i].substring(2) : "";
      if (FLAG_OPTIONS.contains(name)) {
        options.put(name, "true");
      } else if (VALUED_OPTIONS.contains(name) && i + 1 < args.length) {
        options.put(name, args[++i]);
      } else if (VALUED_OPTIONS.contains(name)) {
        throw new IllegalArgumentException("missing value for " + args[i]);
      } else {
        throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
  }

  private void check() throws IOException {
    for (String name : Arrays.asList("src", "dest")) {
      if (!options.containsKey(name)) {
        throw new IllegalArgumentException("--" + name + " is required");
      }
      if (new Path(options.get(name)).toUri().getScheme() == null) {
        throw new IllegalArgumentException("--" + name + " needs a scheme: " + options.get(name));
      }
    }
    // groupCount reports the number of capture groups in the pattern whatever the input, so
    // (Log).* passes and Log.* fails; plan builds its group keys from these groups.
    if (options.containsKey("groupBy") && pattern("groupBy").matcher("").groupCount() == 0) {
      throw new IllegalArgumentException("--groupBy needs a capture group");
    }
    // Compiled only to validate it; a bad regex throws PatternSyntaxException, which is an
    // IllegalArgumentException.
    pattern("srcPattern");
    for (String name : Arrays.asList("targetSize", "filesPerMapper", "reducerThreads",
        "multipartUploadChunkSize", "startingIndex")) {
      // The fallback is not used here; the call only rejects values that Long.parseLong cannot
      // read.
      number(name, 0);
    }
    String codec = options.get("outputCodec");
    if (codec != null && !codec.equals("gz") && !codec.equals("gzip")) {
      throw new IllegalArgumentException("unsupported --outputCodec " + codec);
    }
    if (options.containsKey("copyFromManifest") && !options.containsKey("previousManifest")) {
      throw new IllegalArgumentException("--copyFromManifest needs --previousManifest");
    }
    // Resolving filesystems now turns an unknown scheme into an argument error instead of a
    // failure in the middle of the copy.
    fileSystem(new Path(options.get("dest")));
    if (options.containsKey("tmpDir")) {
      fileSystem(new Path(options.get("tmpDir")));
    }
    Path src = new Path(options.get("src"));
    if (!fileSystem(src).exists(src)) {
      throw new IllegalArgumentException("--src does not exist: " + src);
    }
  }

  private Pattern pattern(String name) {
    return options.containsKey(name) ? Pattern.compile(options.get(name)) : null;
  }

  private long number(String name, long fallback) {
    String value = options.get(name);
    try {
      return value == null ? fallback : Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("--" + name + " is not a number: " + value);
    }
  }

  /**
   * Any IOException or runtime failure is rethrown as IllegalArgumentException, so run reports it
   * as -1.
   */
  private FileSystem fileSystem(Path path) throws IOException {
    try {
      return path.getFileSystem(getConf());
    } catch (IOException | RuntimeException e) {
      throw new IllegalArgumentException("no filesystem for " + path + ": " + e.getMessage());
    }
  }

  private int copy() throws Exception {
    Path dest = new Path(options.get("dest"));
    List<Source> sources = new ArrayList<>();
    // With --copyFromManifest the manifest alone decides the sources; each length is fetched again
    // because the manifest holds only paths.
    if (options.containsKey("copyFromManifest")) {
      for (String[] entry : readManifest()) {
        Path path = new Path(entry[0]);
        long length = path.getFileSystem(getConf()).getFileStatus(path).getLen();
        sources.add(new Source(entry[0], entry[1], length));
      }
    } else {
      // Otherwise a previous manifest excludes sources whose full path string equals one of its
      // entries.
      Set<String> copied = new HashSet<>();
      if (options.containsKey("previousManifest")) {
        for (String[] entry : readManifest()) {
          copied.add(entry[0]);
        }
      }
      for (Source source : list(new Path(options.get("src")))) {
        if (!copied.contains(source.path)) {
          sources.add(source);
        }
      }
    }
    Pattern srcPattern = pattern("srcPattern");
    // srcPattern must match the whole relative path, not just a part of it, and it applies to
    // manifest entries too.
    sources.removeIf(s -> srcPattern != null && !srcPattern.matcher(s.relative).matches());
    // Sorting by relative path fixes the order in which plan fills parts and the order in which
    // sources are joined.
    sources.sort((a, b) -> a.relative.compareTo(b.relative));

    Map<String, List<Source>> outputs = plan(sources);
    // Empty when no source is left or, with --groupBy, none matched; then no job is started and 0
    // is returned.
    if (outputs.isEmpty()) {
      LOG.info("Nothing to copy from {}", options.get("src"));
      return 0;
    }
    runJob(dest, outputs);

    // The manifest and the deletion cover only sources that plan placed in an output, so sources
    // not matching --groupBy are neither recorded nor deleted.
    List<Source> copied = new ArrayList<>();
    outputs.values().forEach(copied::addAll);
    if (options.containsKey("outputManifest")) {
      // Written gzip-compressed under --dest, one path and relative path per line, in the format
      // readManifest reads.
      Path manifest = new Path(dest, options.get("outputManifest"));
      try (Writer out = new OutputStreamWriter(
          new GZIPOutputStream(manifest.getFileSystem(getConf()).create(manifest)),
          StandardCharsets.UTF_8)) {
        for (Source source : copied) {
          out.write(source.path + "\t" + source.relative + "\n");
        }
      }
    }
    // Reached only after runJob returned, that is after the job succeeded; the delete is not
    // recursive.
    if (options.containsKey("deleteOnSuccess")) {
      for (Source source : copied) {
        Path path = new Path(source.path);
        path.getFileSystem(getConf()).delete(path, false);
      }
    }
    return 0;
  }

  private List<Source> list(Path src) throws IOException {
    FileSystem fs = src.getFileSystem(getConf());
    FileStatus root = fs.getFileStatus(src);
    List<Source> sources = new ArrayList<>();
    if (root.isFile()) {
      // A single-file source has its own name as its relative path.
      sources.add(new Source(root.getPath().toString(), root.getPath().getName(), root.getLen()));
      return sources;
    }
    String rootPath = root.getPath().toUri().getPath();
    // prefix is where relative paths begin: root /x/in gives 6, so /x/in/a/File yields a/File; a
    // root ending in a slash, such as /, needs no extra character.
    int prefix = rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1;
    RemoteIterator<LocatedFileStatus> files = fs.listFiles(src, true);
    while (files.hasNext()) {
      LocatedFileStatus file = files.next();
      String relative = file.getPath().toUri().getPath().substring(prefix);
      sources.add(new Source(file.getPath().toString(), relative, file.getLen()));
    }
    return sources;
  }

  /** Reads --previousManifest: a source path and its relative path for each line. */
  private List<String[]> readManifest() throws IOException {
    Path manifest = new Path(options.get("previousManifest"));
    List<String[]> entries = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        new GZIPInputStream(manifest.getFileSystem(getConf()).open(manifest)),
        StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        // A limit of 2 keeps any later tab inside the relative path.
        entries.add(line.split("\t", 2));
      }
    }
    return entries;
  }

  /** Maps each output path, relative to --dest, to the sources joined into it. */
  private Map<String, List<Source>> plan(List<Source> sources) {
    // TreeMap keeps outputs sorted by path, which fixes the plan file order and the numbering
    // order.
    Map<String, List<Source>> outputs = new TreeMap<>();
    Pattern groupBy = pattern("groupBy");
    long targetSize = number("targetSize", Long.MAX_VALUE);
    Map<String, Integer> parts = new HashMap<>();
    Map<String, Long> partSizes = new HashMap<>();
    for (Source source : sources) {
      if (groupBy == null) {
        // Without --groupBy every source becomes its own output at its relative path.
        outputs.put(source.relative, new ArrayList<>(Arrays.asList(source)));
        continue;
      }
      Matcher matcher = groupBy.matcher(source.relative);
      if (!matcher.matches()) {
        // Sources that do not match --groupBy are left out of the copy.
        continue;
      }
      StringBuilder group = new StringBuilder();
      // The key joins all capture groups; a group that did not take part adds nothing.
      for (int i = 1; i <= matcher.groupCount(); i++) {
        group.append(matcher.group(i) == null ? "" : matcher.group(i));
      }
      String key = group.toString();
      int part = parts.getOrDefault(key, 0);
      long size = partSizes.getOrDefault(key, 0L);
      // A new part starts only when the current one is non-empty and would grow past targetSize,
      // so a source larger than targetSize still gets a part of its own. With targetSize 3 and
      // sources of 1, 2 and 1 bytes, part 0 takes the first two (3 bytes) and the third would make
      // 4, so it opens part 1.
      if (size > 0 && size + source.length > targetSize) {
        part++;
        size = 0;
      }
      parts.put(key, part);
      partSizes.put(key, size + source.length);
      // The output name is the key followed by the part number, such as Log0 and Log1.
      outputs.computeIfAbsent(key + part, k -> new ArrayList<>()).add(source);
    }
    if (!options.containsKey("numberFiles")) {
      return outputs;
    }
    // LinkedHashMap keeps the sorted order of the outputs while their keys are rewritten.
    Map<String, List<Source>> numbered = new LinkedHashMap<>();
    long index = number("startingIndex", 1);
    for (Map.Entry<String, List<Source>> output : outputs.entrySet()) {
      String path = output.getKey();
      // The counter goes after the last slash, so a/File becomes a/1File; with no slash
      // lastIndexOf gives -1 and the counter leads the name.
      int slash = path.lastIndexOf('/');
      numbered.put(path.substring(0, slash + 1) + index++ + path.substring(slash + 1),
          output.getValue());
    }
    return numbered;
  }

  private void runJob(Path dest, Map<String, List<Source>> outputs) throws Exception {
    Job job = Job.getInstance(getConf(), "UDSDistCp " + options.get("src") + " to " + dest);
    Configuration conf = job.getConfiguration();
    if (options.containsKey("UDSEndpoint")) {
      conf.set("fs.uds.endpoint", options.get("UDSEndpoint"));
    }
    if (options.containsKey("disableMultipartUpload")) {
      conf.setBoolean("fs.uds.multipart.uploads.enabled", false);
    }
    if (options.containsKey("multipartUploadChunkSize")) {
      conf.set("fs.uds.multipart.size", options.get("multipartUploadChunkSize"));
    }
    if (options.containsKey("reducerOpts")) {
      conf.set("mapreduce.reduce.java.opts", options.get("reducerOpts"));
    }
    // Only presence is passed on, since gz and gzip both mean gzip.
    conf.setBoolean(CODEC_KEY, options.containsKey("outputCodec"));
    conf.setInt(THREADS_KEY, (int) number("reducerThreads", 1));

    // A random folder keeps concurrent runs from sharing a plan file; the finally block deletes it
    // whether the job succeeds or fails.
    Path tmpDir =
        new Path(options.getOrDefault("tmpDir", "/tmp"), "udsdistcp-" + UUID.randomUUID());
    FileSystem tmpFs = tmpDir.getFileSystem(conf);
    try {
      Path planFile = new Path(tmpDir, "plan");
      try (Writer plan = new OutputStreamWriter(tmpFs.create(planFile), StandardCharsets.UTF_8)) {
        for (Map.Entry<String, List<Source>> output : outputs.entrySet()) {
          String target = new Path(dest, output.getKey()).toString();
          for (Source source : output.getValue()) {
            // One line per source with its absolute target; lines of one target stay adjacent and
            // in join order, and their byte offsets record that order.
            plan.write(source.path + "\t" + target + "\n");
          }
        }
      }
      job.setJarByClass(UDSDistCp.class);
      job.setInputFormatClass(NLineInputFormat.class);
      NLineInputFormat.addInputPath(job, planFile);
      // Each map task gets filesPerMapper plan lines.
      NLineInputFormat.setNumLinesPerSplit(job, (int) number("filesPerMapper", 1));
      job.setMapperClass(PlanMapper.class);
      job.setReducerClass(CopyReducer.class);
      job.setMapOutputKeyClass(Text.class);
      job.setMapOutputValueClass(Text.class);
      job.setOutputFormatClass(NullOutputFormat.class);
      // waitForCompletion(true) blocks and prints progress; a failed job becomes an IOException,
      // not -1.
      if (!job.waitForCompletion(true)) {
        throw new IOException("UDSDistCp job failed: " + job.getStatus().getFailureInfo());
      }
    } finally {
      tmpFs.delete(tmpDir, true);
    }
  }

  /** Reads plan lines and emits each source under its output path, with its place in the plan. */
  public static class PlanMapper extends Mapper<LongWritable, Text, Text, Text> {
    @Override
    protected void map(LongWritable offset, Text line, Context context)
        throws IOException, InterruptedException {
      String[] fields = line.toString().split("\t", 2);
      // The key gathers all sources of a target into one reduce call, and the value is prefixed
      // with the line's byte offset in the plan file because the shuffle does not keep the order
      // of values.
      context.write(new Text(fields[1]), new Text(offset.get() + "\t" + fields[0]));
    }
  }

  /** Writes each output from its sources, in plan order, on up to --reducerThreads threads. */
  public static class CopyReducer extends Reducer<Text, Text, NullWritable, NullWritable> {
    /**
     * Sized from THREADS_KEY in setup; writes collects the futures so that cleanup can wait for
     * every target.
     */
    private ExecutorService pool;
    private final List<Future<?>> writes = new ArrayList<>();

    @Override
    protected void setup(Context context) {
      pool = Executors.newFixedThreadPool(context.getConfiguration().getInt(THREADS_KEY, 1));
    }

    @Override
    protected void reduce(Text output, Iterable<Text> values, Context context) {
      // Sorting by plan offset restores the join order that runJob wrote.
      TreeMap<Long, String> sources = new TreeMap<>();
      for (Text value : values) {
        String[] fields = value.toString().split("\t", 2);
        sources.put(Long.parseLong(fields[0]), fields[1]);
      }
      Configuration conf = context.getConfiguration();
      Path target = new Path(output.toString());
      // The write runs on the pool and reduce returns at once, so the next target can start on
      // another thread.
      writes.add(pool.submit(() -> write(conf, target, sources.values())));
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
      // shutdown accepts no new tasks but lets queued writes finish.
      pool.shutdown();
      try {
        for (Future<?> write : writes) {
          // Polls every 10 seconds and reports progress between polls, so the framework does not
          // treat a long copy as a hung task.
          while (!waitFor(write)) {
            context.progress();
          }
        }
      } catch (ExecutionException e) {
        // The first failed write, in submission order, fails the task with its cause.
        throw new IOException("Copy failed", e.getCause());
      } finally {
        // shutdownNow interrupts any writes still running after a failure.
        pool.shutdownNow();
      }
    }

    /** Waits a while for a write, so that a long copy still reports progress. */
    private static boolean waitFor(Future<?> write)
        throws InterruptedException, ExecutionException {
      try {
        write.get(10, TimeUnit.SECONDS);
        return true;
      } catch (TimeoutException e) {
        return false;
      }
    }

    private static Void write(Configuration conf, Path target, Iterable<String> sources)
        throws IOException {
      // Compresses only when the codec is set and the target does not already end in .gz, so a .gz
      // source is copied byte for byte.
      boolean gzip = conf.getBoolean(CODEC_KEY, false) && !target.getName().endsWith(".gz");
      Path path = gzip ? target.suffix(".gz") : target;
      OutputStream out = path.getFileSystem(conf).create(path);
      // Closing the gzip stream finishes it and closes the file beneath it.
      try (OutputStream stream = gzip ? new GZIPOutputStream(out) : out) {
        for (String source : sources) {
          Path sourcePath = new Path(source);
          try (InputStream in = sourcePath.getFileSystem(conf).open(sourcePath)) {
            // false leaves both streams open, so each source appends to the same output; the inner
            // try closes only the input.
            IOUtils.copyBytes(in, stream, 65536, false);
          }
        }
      }
      return null;
    }
  }
}
